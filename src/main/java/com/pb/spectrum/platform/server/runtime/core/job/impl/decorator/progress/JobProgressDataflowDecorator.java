/*
 * Wires a JobProgressMonitor into a dataflow process. The monitor is registered for state change
 * events so it can record job status. A JobProgressPortDecorator is added as a post-build visitor
 * to attach counting proxies to source and sink ports, which the monitor then polls.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.StateChangeEvent;

public class JobProgressDataflowDecorator implements DataflowDecorator
{
    private JobProgressMonitor jobProgressMonitor;

    public JobProgressDataflowDecorator(JobProgressMonitor jobProgressMonitor)
    {
        this.jobProgressMonitor = jobProgressMonitor;
    }

    @Override
    public void decorate(DataflowProcess dataflowProcess) throws Exception
    {
        dataflowProcess.registerListener(jobProgressMonitor, StateChangeEvent.class);

        JobProgressPortDecorator jobProgressPortDecorator = new JobProgressPortDecorator(jobProgressMonitor);
        dataflowProcess.addPostBuildVisitor(jobProgressPortDecorator);
    }
}
