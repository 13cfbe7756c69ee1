/*
 * A batch of rows for a distributed stage to run through its microflow: which batch it is, its
 * position in the stage's input and the URL of the file holding its rows.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import java.io.Serializable;
import java.net.URL;

public class MicroFlowRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MicroFlowIdentifier identifier;
    private final int index;
    private final URL inputUrl;

    public MicroFlowRequest(MicroFlowIdentifier identifier, int index, URL inputUrl) {
        this.identifier = identifier;
        this.index = index;
        this.inputUrl = inputUrl;
    }

    public MicroFlowIdentifier getIdentifier() {
        return identifier;
    }

    public int getIndex() {
        return index;
    }

    public URL getInputUrl() {
        return inputUrl;
    }

    @Override
    public String toString() {
        return "MicroFlowRequest{identifier=" + identifier + ", index=" + index + ", inputUrl=" + inputUrl + "}";
    }
}
