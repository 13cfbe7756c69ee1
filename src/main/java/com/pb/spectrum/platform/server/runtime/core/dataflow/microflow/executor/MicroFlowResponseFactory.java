package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Generates response payloads for microflow requests.
 */
public interface MicroFlowResponseFactory {

    /**
     * Generates the response for the specified dataflow execution.
     * @param request the microflow request.
     * @param files the output data files.
     * @return the response payload.
     */
    public MicroFlowResponse generateResponse(MicroFlowRequest request, List<MicroFlowFile> files) throws MalformedURLException, UnknownHostException;

    /**
     * Generates an error payload with the specified exception.
     * @param request the microflow request.
     * @param t the exception.
     * @return the response payload.
     */
    public MicroFlowResponse generateResponse(MicroFlowRequest request, Throwable t);

    /**
     * Generates an empty payload with the specified microflow request.
     * @param request the microflow request.
     * @return the response payload.
     */
    public MicroFlowResponse generateNullResponse(MicroFlowRequest request);
}
