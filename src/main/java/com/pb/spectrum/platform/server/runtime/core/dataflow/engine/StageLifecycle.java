/*
 * What channels and ports need from a running stage: start it once per run, ask whether it
 * started, close its outputs, and reach its context.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface StageLifecycle {

    void start();

    boolean isStarted();

    void closeOutputs();

    ServerStageContext getContext();
}
