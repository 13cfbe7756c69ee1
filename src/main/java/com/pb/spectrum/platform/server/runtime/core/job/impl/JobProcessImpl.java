/*
 * Wraps a built DataflowProcess as a JobProcess. Identity, state and stage visits are delegated to
 * the wrapped process. run executes it in batch mode with the stored dataflow options, timing the
 * run and starting the job's progress monitor.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressMonitor;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SecuredRunnable
class JobProcessImpl implements JobProcess
{
	private static final Log log = LogFactory.getLog(JobProcessImpl.class);
	
	private DataflowProcess process;
	private String jobId;
	private JobProgressMonitor jobProgressMonitor;
	/**
	 * Holds a private copy of the options. It stays null until setDataflowOptions is called and is
	 * then passed as is to the run.
	 */
	private Map<String, String> dataflowOptions;
	
	JobProcessImpl(String jobId, DataflowProcess process,
						 JobProgressMonitor jobProgressMonitor)
	{
		this.jobId = jobId;
		this.process = process;
		this.jobProgressMonitor = jobProgressMonitor;
	}
	
	public void setDataflowOptions(Map<String, String> options)
	{
		// Copying keeps later changes to the caller's map out of the run, and a null argument
		// gives an empty map rather than null.
		this.dataflowOptions = new HashMap<String, String>();
		if(options!=null)
		{
			this.dataflowOptions.putAll(options);
		}
	}

	
	@Override
	public String getProcessId()
	{
		return process.getProcessId();
	}

	@Override
	public String getJobId()
	{
		return jobId;
	}

	@Override
	public DataflowProcessState getState()
	{
		return process.getState();
	}

	@Override
	public DataflowProcess getProcess()
	{
		return this.process;
	}
	 
	@Override
	public void accept(StageContextVisitor visitor) throws Exception
	{
		process.accept(visitor);
	}

	@Override
	public void run()
	{
		Monitor monitor = MonitorFactory.start("JobProcess");
		// Both monitors start before the dataflow runs. Only the performance monitor is stopped
		// here, in finally, so its timing ends whether the run returns or throws.
		jobProgressMonitor.start();
		try
		{
			process.run(RunMode.BATCH, this.dataflowOptions);
		}
		finally
		{
			monitor.stop();
		}
	}
}
