/*
 * Success-shaped response with an empty output list and no exception or resource bundle URLs.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import java.net.URL;
import java.util.Collections;

/**
 * Response that carries no output URLs.
 */
public class NullResponse extends MicroFlowResponse {

    public NullResponse(String runtimeAgentId, MicroFlowIdentifier identifier, URL inputURL){
        // Collections.EMPTY_LIST is the shared immutable empty list, so getOutputUrls is never
        // null here, but adding to it throws UnsupportedOperationException.
        super(runtimeAgentId, identifier, inputURL, Collections.EMPTY_LIST);
    }

    @Override
    public String toString() {
        return "NullResponse{" +
                "identifier=" + getIdentifier() +
                ", inputURL=" + getInputUrl() +
                '}';
    }
}
