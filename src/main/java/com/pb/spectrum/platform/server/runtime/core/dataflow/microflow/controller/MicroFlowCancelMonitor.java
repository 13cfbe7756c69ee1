/*
 * Tells a distributing stage whether its dataflow is being cancelled.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

public interface MicroFlowCancelMonitor {

    boolean isCancelled();
}
