/*
 * Turns subflow and service dataflow versions into stages by building a stage registration and
 * adding it to, or removing it from, the stage runtime manager. Register and unregister both build
 * the registration through the injected registration factory. Unregister uses only the resulting
 * stage name. Both collaborators are set by setters and must be in place before the first call.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.exposure.DataflowExposureRegistrar;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage.DataflowStageRegistrationFactory;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StageExposureRegistrar implements DataflowExposureRegistrar
{
	private static final Log log = LogFactory.getLog(StageExposureRegistrar.class);
	
	private StageRuntimeManager stageRuntimeManager;
	private DataflowStageRegistrationFactory dataflowStageRegistrationFactory;
	
	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) 
	{
		this.stageRuntimeManager = stageRuntimeManager;
	}
	
	public void setDataflowStageRegistrationFactory(
			DataflowStageRegistrationFactory dataflowStageRegistrationFactory)
	{
		this.dataflowStageRegistrationFactory = dataflowStageRegistrationFactory;
	}


	@Override
	public boolean accepts(DataflowVersionDefinition dataflowVersionDefinition) {
		// subflows and services become stages
		return (dataflowVersionDefinition.getType() == DataflowType.Subflow || 
				dataflowVersionDefinition.getType() == DataflowType.Service);
	}

	@Override
	public void register(DataflowVersionDefinition dataflowVersionDefinition, boolean updated) {
		// The updated flag is passed on as the manager's isUpdate, which lets a changed interface
		// replace the stored metadata instead of being rejected.
		StageRegistration stageRegistration = dataflowStageRegistrationFactory.createStageRegistration(dataflowVersionDefinition);
		try
		{
			stageRuntimeManager.register(stageRegistration, updated);
		}
		catch (StageRuntimeException e)
		{
			// Registration failures are logged and swallowed, so exposure of the dataflow carries
			// on without the stage.
			log.error("Exception while registering dataflow stage", e);
		}		
	}

	@Override
	public void unregister(DataflowVersionDefinition dataflowVersionDefinition, boolean deleted) {
		StageRegistration registration = dataflowStageRegistrationFactory.createStageRegistration(dataflowVersionDefinition);
		// Removes the stage from the local server only; deleted is passed on so listeners can tell
		// removal from all servers apart from a local one.
		stageRuntimeManager.unregister(registration.getMetadata().getName(), deleted);
	}


}
