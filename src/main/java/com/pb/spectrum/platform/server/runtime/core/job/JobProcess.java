/*
 * A runnable job process that exposes its process and job identifiers, its dataflow state and its
 * engine process, and accepts a StageContextVisitor.
 */
package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

public interface JobProcess extends Runnable
{
    public String getProcessId();

    public String getJobId();

    public void accept(StageContextVisitor visitor) throws Exception;

    public DataflowProcessState getState();

    public DataflowProcess getProcess();
}
