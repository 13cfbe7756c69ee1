package com.pb.spectrum.platform.server.runtime.api.dataflow.statistics;

import java.io.Serializable;

/**
 * Counts of one stage port: records passed, failed records (Status F), the time spent in the
 * port's read or write calls, and when the port was first used and when it ended.
 */
public class PortStatistics implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private boolean errorPort;
    private long count;
    private long failedCount;
    private long portTimeNanos;
    private long startTime;
    private long finishTime;

    public PortStatistics(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isErrorPort() {
        return errorPort;
    }

    public void setErrorPort(boolean errorPort) {
        this.errorPort = errorPort;
    }

    /** Marks the first use of the port; later calls keep the first time. */
    public synchronized void start() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    /** Adds time, in nanoseconds, spent inside one read or write of the port. */
    public synchronized void adjust(long nanos) {
        portTimeNanos += nanos;
    }

    public synchronized void incrementCount(boolean failed) {
        count++;
        if (failed) {
            failedCount++;
        }
    }

    public synchronized void finish() {
        finishTime = System.currentTimeMillis();
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long getFailedCount() {
        return failedCount;
    }

    /** Time spent in the port's calls, in milliseconds. */
    public synchronized long getPortTime() {
        return portTimeNanos / 1000000L;
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    public synchronized long getFinishTime() {
        return finishTime;
    }

    @Override
    public synchronized PortStatistics clone() {
        try {
            return (PortStatistics) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
