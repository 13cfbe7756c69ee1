/*
 * Collects the statistics of one dataflow run: start and finish stamp wall-clock times, and stage
 * statistics are added by stage id. Every mutable member is read and written under the object's
 * lock. getStatistics hands out a copy of the map, and clone deep-copies each StageStatistics, so
 * a snapshot does not change as the run goes on. start clears the finish time, so calling it again
 * restarts the clock.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.statistics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Statistics of one dataflow run: who ran it, how (run mode, remote or not), how long, and the
 * statistics of each stage by stage id. Marked final once the run has ended.
 */
public class DataflowStatistics implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String dataflowId;
    private String user;
    private String runMode;
    private boolean remote;
    private long startTime;
    private long finishTime;
    private boolean finalStatistics;
    private Map<String, StageStatistics> statistics = new LinkedHashMap<String, StageStatistics>();

    public DataflowStatistics(String dataflowId) {
        this.dataflowId = dataflowId;
    }

    /** Starts the run's clock; the user is the run's CurrentUser context value. */
    public synchronized void start(Map<String, Object> contextData, String runMode, boolean remote) {
        // A missing context map or a missing CurrentUser entry leaves the user null.
        Object currentUser = contextData != null ? contextData.get("CurrentUser") : null;
        this.user = currentUser != null ? currentUser.toString() : null;
        this.runMode = runMode;
        this.remote = remote;
        this.startTime = System.currentTimeMillis();
        this.finishTime = 0;
    }

    public synchronized void finish() {
        finishTime = System.currentTimeMillis();
    }

    public String getDataflowId() {
        return dataflowId;
    }

    public synchronized String getUser() {
        return user;
    }

    public synchronized String getRunMode() {
        return runMode;
    }

    public synchronized boolean isRemote() {
        return remote;
    }

    /** Milliseconds from start to finish, or to now while the run goes on. */
    public synchronized long getElapsed() {
        // Before start the elapsed time is 0. For example, start at 1000 and finish at 4500 give
        // 3500; without a finish, the value keeps growing with the clock.
        if (startTime == 0) {
            return 0;
        }
        return (finishTime != 0 ? finishTime : System.currentTimeMillis()) - startTime;
    }

    public synchronized boolean isFinalStatistics() {
        return finalStatistics;
    }

    public synchronized void setFinalStatistics() {
        finalStatistics = true;
    }

    public synchronized void addStageStatistics(StageStatistics stageStatistics) {
        // Keyed by stage id. A second StageStatistics with the same id replaces the first but
        // keeps the first one's place in the map.
        statistics.put(stageStatistics.getStageId(), stageStatistics);
    }

    public synchronized StageStatistics getStatistics(String stageId) {
        return statistics.get(stageId);
    }

    public synchronized Map<String, StageStatistics> getStatistics() {
        return new LinkedHashMap<String, StageStatistics>(statistics);
    }

    @Override
    public synchronized Object clone() {
        try {
            // super.clone copies fields shallowly, so the map is replaced by one holding a clone
            // of each stage. Holding the lock keeps the map from changing in the middle of the
            // copy.
            DataflowStatistics copy = (DataflowStatistics) super.clone();
            copy.statistics = new LinkedHashMap<String, StageStatistics>();
            for (Map.Entry<String, StageStatistics> entry : statistics.entrySet()) {
                copy.statistics.put(entry.getKey(), entry.getValue().clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
