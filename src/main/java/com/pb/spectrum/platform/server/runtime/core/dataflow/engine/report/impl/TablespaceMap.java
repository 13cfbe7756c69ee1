/*
 * Keeps one Tablespace per ID, all sharing one data source, and drives their lifecycle together.
 * get creates tablespaces on first request, initializeTablespaces opens each one with the job ID
 * from the context data, and cleanupTablespaces purges and closes them. During initialization a
 * ReportRuntimeException from any tablespace stops the loop and is rethrown as a
 * DataflowRuntimeException, so the remaining tablespaces are skipped. Cleanup goes on through every
 * tablespace and afterwards rethrows the first such exception as a DataflowRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.Tablespace;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class TablespaceMap {

    private DataSource dataSource;
    private Map<String, Tablespace> tablespaces;

    public TablespaceMap(DataSource dataSource) {
        this.dataSource = dataSource;
        this.tablespaces = new HashMap<String, Tablespace>();
    }

    public Tablespace get(String id) {
        Tablespace ts = null;
        // Null or blank IDs return null and create nothing; any other ID is used as given, without
        // trimming.
        if(id != null && id.trim().length() > 0) {
            ts = tablespaces.get(id);
            if (ts == null) {
                ts = new Tablespace(id, dataSource);
                tablespaces.put(id,ts);
            }
        }
        return ts;
    }

    public void initializeTablespaces(Map<String, Object> contextData) {
        try {
            for (Tablespace tablespace : tablespaces.values()) {
                // The job ID is read under the key "JobID", and a missing key passes null to
                // initialize.
                tablespace.initialize((String)contextData.get("JobID"));
            }
        } catch (ReportRuntimeException e) {
            throw new DataflowRuntimeException(e);
        }
    }
    
    public void cleanupTablespaces() {
        ReportRuntimeException failure = null;
        for (Tablespace tablespace : tablespaces.values()) {
            try {
                tablespace.cleanup();
            } catch (ReportRuntimeException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw new DataflowRuntimeException(failure);
        }
    }
}
