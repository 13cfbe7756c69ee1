/*
 * Copies every row of an input to an output on its own thread and then closes both, returning the
 * number of rows copied. cancel stops the copying before the next row; the output is still closed
 * so whoever waits on it sees the end. A failure is reported to the exception handler under the
 * runner's name.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InputRunner implements Callable<Long> {

    private static final Log log = LogFactory.getLog(InputRunner.class);

    private final String name;
    private final DataMapInput input;
    private final DataMapOutput output;
    private final ExceptionHandler exceptionHandler;
    private volatile boolean cancelled;

    public InputRunner(String name, DataMapInput input, DataMapOutput output, ExceptionHandler exceptionHandler) {
        this.name = name;
        this.input = input;
        this.output = output;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public Long call() {
        long count = 0;
        try {
            DataMap dataMap;
            while (!cancelled && (dataMap = input.read()) != null) {
                output.write(dataMap);
                count++;
            }
        } catch (RuntimeException e) {
            exceptionHandler.handleException(name, e);
        } finally {
            try {
                output.close();
            } catch (RuntimeException e) {
                exceptionHandler.handleException(name, e);
            } finally {
                input.close();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(name + " copied " + count + " rows" + (cancelled ? " before it was cancelled" : ""));
        }
        return count;
    }

    public void cancel() {
        cancelled = true;
    }
}
