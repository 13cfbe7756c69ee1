package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ExecutionQueue;

import java.util.concurrent.ExecutorService;

/** Hands activities to an executor; without one they run on the calling thread. */
public class ProcessFlowExecutionQueue implements ExecutionQueue {
    private final ExecutorService executor;

    public ProcessFlowExecutionQueue(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        if (executor == null) {
            task.run();
        } else {
            executor.execute(task);
        }
    }
}
