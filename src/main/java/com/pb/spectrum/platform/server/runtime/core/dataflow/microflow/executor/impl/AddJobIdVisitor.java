/*
 * Gives every stage of a flow run on behalf of another server's job that job's id, so the stages
 * see the JobID of the job they serve.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

public class AddJobIdVisitor implements StageContextVisitor {

    private final String jobId;

    public AddJobIdVisitor(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public void visit(ServerStageContext context) {
        context.set("JobID", jobId);
    }
}
