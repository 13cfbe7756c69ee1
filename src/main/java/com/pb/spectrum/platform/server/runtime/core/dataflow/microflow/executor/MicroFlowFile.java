/*
 * Holds a microflow data file together with the flow, stage and request ids it belongs to. The ids
 * are copied once at construction, so the object does not follow later changes to the identifier.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Wrapper class for a microflow input/output file.
 */
public class MicroFlowFile {

    private File file;
    private String flowId;
    private String stageId;
    private String requestId;

    /**
     * Copies only the flow, stage and request ids; the identifier's correlation id, which
     * MicroFlowFileFactory uses as the top-level directory, is not kept.
     */
    public MicroFlowFile(File file, MicroFlowIdentifier identifier) {
        this(file,
                identifier.getFlowId(),
                identifier.getStageId(),
                identifier.getRequestId());
    }

    public MicroFlowFile(File file, String flowId, String stageId, String requestId) {
        this.file = file;
        this.flowId = flowId;
        this.stageId = stageId;
        this.requestId = requestId;
    }

    public File getFile() {
        return file;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getStageId() {
        return stageId;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Goes through the file's URI, so the URL is absolute with a file scheme.
     */
    public URL getURL() throws MalformedURLException {
        return file.toURI().toURL();
    }

}
