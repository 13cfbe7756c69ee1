package com.pb.spectrum.platform.server.config.api.dataflow.remote;

import java.io.Serializable;

/**
 * The answer to a remote stage start: the stream paths the caller writes the stage's input to and reads its output from.
 */
public class RemoteStageStartResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestId;
    private String requestPath;
    private String responsePath;

    public RemoteStageStartResponse() {
    }

    public RemoteStageStartResponse(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getResponsePath() {
        return responsePath;
    }

    public void setResponsePath(String responsePath) {
        this.responsePath = responsePath;
    }
}
