/*
 * Gives every stage of a microflow the number of the job it serves.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

public class AddJobNumVisitor implements StageContextVisitor {

    private final String jobNum;

    public AddJobNumVisitor(String jobNum) {
        this.jobNum = jobNum;
    }

    @Override
    public void visit(ServerStageContext context) {
        context.set("JobNum", jobNum);
    }
}
