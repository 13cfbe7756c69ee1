/*
 * Carries a stage registration through the synchronous event dispatcher. Its flag tells listeners
 * whether the registration replaces an earlier one for the same stage or is a first registration.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.event;

import com.pb.spectrum.platform.server.common.eventing.SynchEvent;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

public class StageRegisteredEvent extends SynchEvent
{
	private StageRegistration registration;
	private boolean update;

	public StageRegisteredEvent(StageRegistration reg)
	{
		// A registration built this way counts as a first registration, not an update.
		this(reg, false);
	}
	
	public StageRegisteredEvent(StageRegistration reg, boolean isUpdate)
	{
		this.registration = reg;
		this.update = isUpdate;
	}

	public StageRegistration getStageRegistration()
	{
		return registration;
	}
	
	public boolean isUpdate()
	{
		return update;
	}
	
	@Override
	public String toString()
	{
		return super.toString() + ":" + registration.getMetadata().getName();
	}
}
