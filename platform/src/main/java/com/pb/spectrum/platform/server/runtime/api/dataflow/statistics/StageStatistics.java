/*
 * Keeps a stage's input and output PortStatistics and derives its totals from them on every call,
 * so nothing is cached and the values move while ports are still in use. Ports are only appended,
 * under the object's lock, and the list getters hand out copies. clone deep-copies the options and
 * every port, so a snapshot stays fixed. The runtime instance count starts at 1 and only grows.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistics of one stage of a run, over all its runtime instances: its port statistics,
 * records read and written, elapsed time (first port use to last port end) and processing
 * time (elapsed time less the time spent inside port calls).
 */
public class StageStatistics implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String stageId;
    private final String stageName;
    private final String stageLabel;
    private boolean terminatingStage;
    private int runtimeInstances = 1;
    /**
     * Not guarded by the lock; getOptions returns the live map, not a copy.
     */
    private Map<String, String> options = new HashMap<String, String>();
    private List<PortStatistics> inputPortStatistics = new ArrayList<PortStatistics>();
    private List<PortStatistics> outputPortStatistics = new ArrayList<PortStatistics>();

    public StageStatistics(String stageId, String stageName, String stageLabel) {
        this.stageId = stageId;
        this.stageName = stageName;
        this.stageLabel = stageLabel;
    }

    public String getStageId() {
        return stageId;
    }

    public String getStageName() {
        return stageName;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public boolean isTerminatingStage() {
        return terminatingStage;
    }

    public void setTerminatingStage(boolean terminatingStage) {
        this.terminatingStage = terminatingStage;
    }

    public synchronized void incrementRuntimeInstances() {
        runtimeInstances++;
    }

    public synchronized int getRuntimeInstances() {
        return runtimeInstances;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public synchronized void addInputPortStatistics(PortStatistics stats) {
        inputPortStatistics.add(stats);
    }

    public synchronized void addOutputPortStatistics(PortStatistics stats) {
        outputPortStatistics.add(stats);
    }

    public synchronized List<PortStatistics> getInputPortStatistics() {
        return new ArrayList<PortStatistics>(inputPortStatistics);
    }

    public synchronized List<PortStatistics> getOutputPortStatistics() {
        return new ArrayList<PortStatistics>(outputPortStatistics);
    }

    public synchronized long recordsRead() {
        // Sums the counts of every input port, error ports included. Each port's count is read
        // under that port's own lock.
        long total = 0;
        for (PortStatistics stats : inputPortStatistics) {
            total += stats.getCount();
        }
        return total;
    }

    public synchronized long recordsWritten() {
        long total = 0;
        for (PortStatistics stats : outputPortStatistics) {
            total += stats.getCount();
        }
        return total;
    }

    /** Milliseconds from the first use of any port to the last port end (or now, if running). */
    public synchronized long getElapsedTime() {
        // Long.MAX_VALUE marks that no port has started yet. Ports that never started are skipped
        // entirely, for both the start and the finish.
        long start = Long.MAX_VALUE;
        long finish = 0;
        boolean running = false;
        for (PortStatistics stats : allPorts()) {
            if (stats.getStartTime() != 0) {
                start = Math.min(start, stats.getStartTime());
                // A started port without a finish time means the stage is still running.
                if (stats.getFinishTime() == 0) {
                    running = true;
                }
                finish = Math.max(finish, stats.getFinishTime());
            }
        }
        // No port has started, so there is no elapsed time.
        if (start == Long.MAX_VALUE) {
            return 0;
        }
        // While any port is running, or if the latest finish is earlier than the earliest start,
        // the end is taken as now. For example, ports started at 100 and 250 and finished at 900
        // and 700 give 900 - 100 = 800.
        if (running || finish < start) {
            finish = System.currentTimeMillis();
        }
        return finish - start;
    }

    /** Milliseconds of elapsed time not spent inside the stage's port calls. */
    public synchronized long getProcessingTime() {
        // Each port's time is already truncated to whole milliseconds before it is summed. The
        // result is floored at 0 because port time can exceed elapsed time. For example, an
        // elapsed 800 with ports spending 300 and 200 gives 300.
        long portTime = 0;
        for (PortStatistics stats : allPorts()) {
            portTime += stats.getPortTime();
        }
        return Math.max(0, getElapsedTime() - portTime);
    }

    private List<PortStatistics> allPorts() {
        // Builds a fresh combined list and is only called while the lock is held, so the loops
        // iterate a stable copy.
        List<PortStatistics> all = new ArrayList<PortStatistics>(inputPortStatistics);
        all.addAll(outputPortStatistics);
        return all;
    }

    @Override
    public synchronized StageStatistics clone() {
        try {
            StageStatistics copy = (StageStatistics) super.clone();
            // super.clone would share the map and both lists, so each one is replaced; the final
            // id, name and label strings stay shared.
            copy.options = new HashMap<String, String>(options);
            copy.inputPortStatistics = new ArrayList<PortStatistics>();
            for (PortStatistics stats : inputPortStatistics) {
                copy.inputPortStatistics.add(stats.clone());
            }
            copy.outputPortStatistics = new ArrayList<PortStatistics>();
            for (PortStatistics stats : outputPortStatistics) {
                copy.outputPortStatistics.add(stats.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
