/*
 * A report row written by a remote stage, sent back to be stored in the calling job's table.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import java.util.HashMap;
import java.util.Map;

public class ReportDataMessage implements RemoteStageMessage {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final HashMap data;

    @SuppressWarnings("unchecked")
    public ReportDataMessage(String tableName, Map data) {
        this.tableName = tableName;
        this.data = data != null ? new HashMap(data) : new HashMap();
    }

    public String getTableName() {
        return tableName;
    }

    public Map getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ReportDataMessage[" + tableName + "]";
    }
}
