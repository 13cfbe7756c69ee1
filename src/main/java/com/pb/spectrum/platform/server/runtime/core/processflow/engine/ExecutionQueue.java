package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

/** Runs the activities of a process flow. */
public interface ExecutionQueue {
    void execute(Runnable task);
}
