package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.util.MutableLong;

/**
 * Puts a malformed-record proxy on the error_port of every stage that has one; all proxies share
 * one count, so the limit holds for the whole dataflow.
 */
public class MalformedRecordPortDecorator implements StageContextVisitor {
    private static final String ERROR_PORT = "error_port";

    private final DataflowProcess dataflowProcess;
    private final long maximumMalformedRecords;
    private final MutableLong malformedRecords = new MutableLong();

    public MalformedRecordPortDecorator(DataflowProcess dataflowProcess, long maximumMalformedRecords) {
        this.dataflowProcess = dataflowProcess;
        this.maximumMalformedRecords = maximumMalformedRecords;
    }

    @Override
    public void visit(ServerStageContext context) throws Exception {
        if (context.getOutputPort(ERROR_PORT) != null) {
            context.addOutputPortProxy(ERROR_PORT,
                    new MalformedRecordOutputPortProxy(dataflowProcess, malformedRecords, maximumMalformedRecords));
        }
    }
}
