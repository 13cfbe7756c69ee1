/*
 * Exposes job-type dataflow definitions as process flow activities. accepts filters definitions by
 * type, and register and unregister map each definition to an activity keyed by its dataflow name
 * and the fixed JobActivity class name. Both collaborators come from setters and must be set
 * before register or unregister is called.
 */
package com.pb.spectrum.platform.server.runtime.core.job.exposure;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.runtime.core.dataflow.exposure.DataflowExposureRegistrar;
import com.pb.spectrum.platform.server.runtime.core.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.impl.DataflowActivityRegistrationFactory;

public class JobExposureRegistrar implements DataflowExposureRegistrar
{
	private ProcessFlowRuntimeManager processFlowRuntimeManager;
	private DataflowActivityRegistrationFactory dataflowActivityRegistrationFactory;

	/**
	 * Set the instance of the ProcessFlow runtime manager.
	 * 
	 * @param processFlowRuntimeManager
	 */
	public void setProcessFlowRuntimeManager(ProcessFlowRuntimeManager processFlowRuntimeManager)
	{
		this.processFlowRuntimeManager = processFlowRuntimeManager;
	}

	/**
	 * Set the instance of the activity registration factory.
	 * 
	 * @param dataflowActivityRegistrationFactory
	 */
	public void setDataflowActivityRegistrationFactory(DataflowActivityRegistrationFactory dataflowActivityRegistrationFactory)
	{
		this.dataflowActivityRegistrationFactory = dataflowActivityRegistrationFactory;
	}

	@Override
	public boolean accepts(DataflowVersionDefinition dataflowVersionDefinition)
	{
		// Returns true only for DataflowType.Job and false for every other type.
		return dataflowVersionDefinition.getType() == DataflowType.Job;
	}

	@Override
	public void register(DataflowVersionDefinition dataflowVersionDefinition, boolean updated)
	{
		if (dataflowVersionDefinition == null)
			throw new IllegalArgumentException("Cannot register null job definition");

		// Looks up any existing activity with this name and the JobActivity class, so that an
		// update can replace it.
		ActivityMetadata activity = processFlowRuntimeManager.getActivity(dataflowVersionDefinition.getName(), "com.g1.dcg.server.processflow.activities.job.JobActivity");

		// The new registration is built before anything is unregistered, so a failure here leaves
		// the existing activity in place.
		ActivityRegistration activityRegistration = dataflowActivityRegistrationFactory.createRegistration(dataflowVersionDefinition);

		// The old activity is removed only when one exists and updated is true. For a first
		// registration, or when updated is false, register is called directly.
		if (activity != null && updated)
			processFlowRuntimeManager.unregister(activity.getName(), "com.g1.dcg.server.processflow.activities.job.JobActivity", false);

		processFlowRuntimeManager.register(activityRegistration, updated);
	}

	@Override
	public void unregister(DataflowVersionDefinition dataflowVersionDefinition, boolean deleted)
	{
		// Unlike register, this has no null check, and deleted is passed straight through.
		processFlowRuntimeManager.unregister(dataflowVersionDefinition.getName(), "com.g1.dcg.server.processflow.activities.job.JobActivity", deleted);
	}
}
