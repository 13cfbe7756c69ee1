/*
 * Contract for running a micro flow that reads one data-map input and writes to a list of outputs,
 * with batching, an optional group field, a cancel monitor and a choice of whether exceptions fail
 * the job.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.util.List;

public interface MicroFlowController {
    void execute(String flowServerId, String flowId, String stageId, int batchSize,
                 String groupFieldName, DataMapInput inputMap, List<DataMapOutput> outputMaps,
                 MicroFlowCancelMonitor cancelMonitor, boolean failJobOnException) throws MicroFlowException;

}
