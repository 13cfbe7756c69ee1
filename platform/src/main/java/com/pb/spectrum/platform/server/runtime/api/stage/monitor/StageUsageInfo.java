/*
 * Usage figures for one stage in a run: name and label, records read and written, elapsed and
 * processing time, plus its option values. Counts and times are fixed at construction; only the
 * options map can change later.
 */
package com.pb.spectrum.platform.server.runtime.api.stage.monitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** How one stage of a run was used: its counts, times and option values. */
public class StageUsageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String stageName;
    private final String stageLabel;
    private final long recordsRead;
    private final long recordsWritten;
    private final long elapsedTime;
    private final long processingTime;
    /**
     * Starts as an empty HashMap; setOptions swaps in the caller's map object itself, which may
     * then be null.
     */
    private Map<String, String> options = new HashMap<String, String>();

    public StageUsageInfo(String stageName, String stageLabel, long recordsRead, long recordsWritten, long elapsedTime,
            long processingTime) {
        this.stageName = stageName;
        this.stageLabel = stageLabel;
        this.recordsRead = recordsRead;
        this.recordsWritten = recordsWritten;
        this.elapsedTime = elapsedTime;
        this.processingTime = processingTime;
    }

    public String getStageName() {
        return stageName;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public long getRecordsRead() {
        return recordsRead;
    }

    public long getRecordsWritten() {
        return recordsWritten;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }
}
