/*
 * What the JMX view shows of a running dataflow: its process id, dataflow name and start time.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl;

import java.io.Serializable;
import java.util.Date;

/**
 * Identity is the process id alone: two descriptors with the same process id are equal whatever
 * their dataflow name or start time.
 */
public class RunningDataflowDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String processId;
    private final String dataflowId;
    /**
     * Held as epoch milliseconds; getStartTime builds a new Date on each call, so callers cannot
     * change the stored time.
     */
    private final long startTime;

    public RunningDataflowDescriptor(String processId, String dataflowId, long startTime) {
        this.processId = processId;
        this.dataflowId = dataflowId;
        this.startTime = startTime;
    }

    public String getProcessId() {
        return processId;
    }

    public String getDataflowId() {
        return dataflowId;
    }

    public Date getStartTime() {
        return new Date(startTime);
    }

    @Override
    public boolean equals(Object o) {
        // When the process id is null, equals returns false for every argument, and hashCode gives
        // 0.
        return o instanceof RunningDataflowDescriptor && processId != null
                && processId.equals(((RunningDataflowDescriptor) o).processId);
    }

    @Override
    public int hashCode() {
        return processId != null ? processId.hashCode() : 0;
    }

    @Override
    public String toString() {
        // With process "p1", dataflow "Geo" and start 0, the text is "p1 Geo started " followed by
        // the Date text for the epoch in the server's time zone.
        return processId + " " + dataflowId + " started " + getStartTime();
    }
}
