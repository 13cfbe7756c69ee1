/*
 * Takes the statistics that DataflowStatisticsDecorator sends and, for the flows that stage-usage
 * monitoring covers, appends the final statistics of each run to the stage-usage log under the
 * repository's logs directory: one line a stage, after the run's time, flow, user, mode and
 * elapsed time. The periodic snapshots of a running flow are not logged, so each run is logged once.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors.impl;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.api.stage.monitor.StageUsageEvent;
import com.pb.spectrum.platform.server.runtime.api.stage.monitor.StageUsageInfo;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.DataflowStatisticsDispatcher;
import com.pb.spectrum.platform.server.runtime.core.monitors.DataflowStaticsToStageUsageEventTransformer;
import com.pb.spectrum.platform.server.runtime.core.monitors.MonitorRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set both properties and call initialize before the first dispatch, because dispatch writes to
 * the file that initialize resolves.
 */
public class StageUsageStatisticsDispatcher implements DataflowStatisticsDispatcher {
    private static final Logger logger = LoggerFactory.getLogger(StageUsageStatisticsDispatcher.class);

    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss SSS";

    private final DataflowStaticsToStageUsageEventTransformer transformer = new DataflowStaticsToStageUsageEventTransformer();
    private MonitorRuntimeManager monitorRuntimeManager;
    private String logFilename;
    private File logFile;

    public void setMonitorRuntimeManager(MonitorRuntimeManager monitorRuntimeManager) {
        this.monitorRuntimeManager = monitorRuntimeManager;
    }

    public void setLogFilename(String logFilename) {
        this.logFilename = logFilename;
    }

    public void initialize() {
        // The name is taken relative to the logs folder of the repository directory; for example,
        // stage-usage.log gives REPOSITORY_DIR/logs/stage-usage.log.
        logFile = new File(RuntimeSystemUtils.REPOSITORY_DIR, "logs/" + logFilename);
    }

    /**
     * Synchronized so that the lines of two runs finishing at the same moment are not interleaved
     * in the file.
     */
    @Override
    public synchronized void dispatch(DataflowStatistics statistics) {
        if (!statistics.isFinalStatistics()
                || !monitorRuntimeManager.isEnabled(MonitorType.StageUsage, statistics.getDataflowId())) {
            return;
        }
        StageUsageEvent event = transformer.convert(statistics);
        // A new SimpleDateFormat is made on each call because that class is not thread-safe. The
        // prefix reads time | flow id | user | run mode (plus " remote" for remote runs) |
        // elapsed, such as "| 1500 ms".
        String run = new SimpleDateFormat(DATE_FORMAT).format(new Date()) + " | " + event.getDataflowId() + " | "
                + event.getUser() + " | " + event.getRunMode() + (event.isRemote() ? " remote" : "") + " | "
                + event.getElapsed() + " ms";
        // The file is opened in append mode and closed after the run's lines are written.
        // PrintWriter reports no write errors by exception, so the catch below only sees failures
        // to open the file.
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            for (StageUsageInfo stage : event.getStageUsage()) {
                // Writes one line per stage; for example, a stage that read 100 records and wrote
                // 98 gives "read 100 | written 98 |" followed by its elapsed and processing times.
                writer.println(run + " | " + stage.getStageLabel() + " (" + stage.getStageName() + ") | read "
                        + stage.getRecordsRead() + " | written " + stage.getRecordsWritten() + " | "
                        + stage.getElapsedTime() + " ms, processing " + stage.getProcessingTime() + " ms");
            }
        } catch (IOException e) {
            // The warning carries only the message, and the stack trace goes to debug; the
            // IOException is not passed on to the caller.
            logger.warn("Unable to write to stage usage log file: " + logFile + " (" + e.getMessage() + ")");
            logger.debug("Stage usage log file exception", e);
        }
    }
}
