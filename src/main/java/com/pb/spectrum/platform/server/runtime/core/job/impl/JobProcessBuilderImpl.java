/*
 * Builds a JobProcess in four steps: ask the dataflow runtime manager for a DataflowProcess, tag
 * it with the job id and number, run its post-build step, and wrap it with the progress monitor.
 * Decorators accumulate in one list that this builder passes to every process it creates.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JobProcessBuilderImpl implements JobProcessBuilder
{
	private List<DataflowDecorator> decorators;
	private DataflowRuntimeManager dataflowRuntimeManager;

	public JobProcessBuilderImpl(DataflowRuntimeManager dataflowRuntimeManager) 
	{
		this.decorators = new ArrayList<DataflowDecorator>();
		this.dataflowRuntimeManager = dataflowRuntimeManager;
	}

	@Override
	public JobProcess createProcess(String jobId, int jobNum,DataflowVersionDefinition dataflowVersionDefinition,
			Map jobSettings, Map<String, String> dataflowOptions, JobProgressMonitor jobProgressMonitor) throws ValidationException
	{
		// Modifies the caller's jobSettings by merging in the dataflow options, which override any
		// setting with the same key.
		jobSettings.putAll(dataflowOptions);
		
		//Create the dataflow process
		DataflowProcess dataflowProcess = dataflowRuntimeManager.createDataflowProcess(jobId, dataflowVersionDefinition, decorators, jobSettings);
		
		// The job id and number are stored as string context values, so job number 7 becomes "7".
		dataflowProcess.addContextValue("JobID", jobId);
		dataflowProcess.addContextValue("JobNum", String.valueOf(jobNum));
		
		try {
			dataflowProcess.postBuild();
		} catch (Exception e) {
			// Any post-build failure becomes a ValidationException holding a single error, the
			// exception's toString, which gives its class name and message.
			ValidationException except = new ValidationException();
			except.addError(e.toString());
			throw except;
		}
		
		//Wrap it in a job process
		JobProcessImpl jobProcess = new JobProcessImpl(jobId, dataflowProcess, jobProgressMonitor);
		// The options also go to the job process, which copies them and passes them to run.
		jobProcess.setDataflowOptions(dataflowOptions);
		
		//Return the job process
		return jobProcess;
	}

	@Override
	public void addDecorator(DataflowDecorator decorator) 
	{
		this.decorators.add(decorator);

	}


}
