/*
 * A chunk of one stream of a resource bundle written by a remote stage. The bytes are copied, so
 * the writer may reuse its buffer for the next chunk.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import java.util.Arrays;

public class ResourceBundleDataMessage implements RemoteStageMessage {

    private static final long serialVersionUID = 1L;

    private final String bundleName;
    private final String bundleType;
    private final String streamName;
    private final byte[] bytes;

    public ResourceBundleDataMessage(String bundleName, String bundleType, String streamName, byte[] buffer, int size) {
        this.bundleName = bundleName;
        this.bundleType = bundleType;
        this.streamName = streamName;
        this.bytes = Arrays.copyOf(buffer, size);
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getBundleType() {
        return bundleType;
    }

    public String getStreamName() {
        return streamName;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getSize() {
        return bytes.length;
    }

    @Override
    public String toString() {
        return "ResourceBundleDataMessage[" + bundleName + "." + bundleType + ", " + streamName + ", " + bytes.length + " bytes]";
    }
}
