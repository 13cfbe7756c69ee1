/*
 * Contract for a dataflow built for one microflow stage: the caller executes requests against it,
 * one response per request, and then either closes it or cancels it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;

/**
 * Represents a built microflow dataflow ready for execution.
 */
public interface MicroFlowProcess {

    
    /**
     * Returns the start request the process was built from.
     */
    public MicroFlowStartRequest getStartRequest();
    
    /**
     * Executes a microflow request.
     *
     * @param request the request
     * @return the response
     */
    public MicroFlowResponse execute(MicroFlowRequest request);

    /**
     * Close the underlying dataflow and clean up anything else.
     */
    public void close();

    /**
     * Cancels the dataflow process.
     */
    public void cancel();

}
