/*
 * Reports failures raised by helpers of a stage (remote or distributed work) to the stage's
 * dataflow, which records the first one and aborts the run.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;

public class DataflowExceptionHandler implements ExceptionHandler {

    private final Dataflow dataflow;

    public DataflowExceptionHandler(Dataflow dataflow) {
        this.dataflow = dataflow;
    }

    @Override
    public void handleException(String source, Throwable t) {
        dataflow.exceptionThrown(source, t);
    }
}
