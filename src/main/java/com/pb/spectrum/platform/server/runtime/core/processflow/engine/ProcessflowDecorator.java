package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

/** Adjusts a built process flow before it runs. */
public interface ProcessflowDecorator {
    void decorate(ProcessFlow processFlow) throws Exception;
}
