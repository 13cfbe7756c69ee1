/*
 * One row sent between a remote stage and the server running it, with the index of the port it
 * belongs to.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.g1.dcg.stage.DataMap;

public class DataMapMessage implements RemoteStageMessage {

    private static final long serialVersionUID = 1L;

    private final int portIndex;
    private final DataMap dataMap;

    public DataMapMessage(int portIndex, DataMap dataMap) {
        this.portIndex = portIndex;
        this.dataMap = dataMap;
    }

    public int getPortIndex() {
        return portIndex;
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    @Override
    public String toString() {
        return "DataMapMessage[port=" + portIndex + "]";
    }
}
