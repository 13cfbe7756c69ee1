/*
 * Contract for building a JobProcess from a job id, a job number and a dataflow definition,
 * applying the decorators registered through addDecorator.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressMonitor;

import java.util.Map;

public interface JobProcessBuilder
{
	JobProcess createProcess(String jobId, int jobNum,DataflowVersionDefinition dataflowVersionDefinition,
			                 Map jobSettings, Map<String, String> dataflowOptions, JobProgressMonitor jobProgressMonitor) throws ValidationException;
	
	/**
	 * Decorators should be added before createProcess, since each process receives only the
	 * decorators added so far.
	 */
	void addDecorator(DataflowDecorator decorator);

}
