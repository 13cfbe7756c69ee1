/*
 * Builds, on a server running microflows, the process that runs a distributed stage's batches.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;

public interface MicroFlowProcessBuilder {

    MicroFlowProcess createMicroFlowProcess(MicroFlowStartRequest startRequest) throws MicroFlowException, ValidationException;
}
