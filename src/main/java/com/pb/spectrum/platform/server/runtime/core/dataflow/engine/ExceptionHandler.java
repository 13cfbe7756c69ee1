/*
 * Receives a failure raised on behalf of a stage, named by its source.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface ExceptionHandler {

    void handleException(String source, Throwable t);
}
