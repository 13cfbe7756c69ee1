/*
 * Appends dataflow runtime errors to a dedicated log file under the repository's logs directory.
 * The provider and filename must be set, then initialize() called, before log(), since initialize
 * builds the file path from the filename. Each log call opens the file in append mode, writes a
 * header line, an optional last-record line and the stack trace, then closes it. Write failures
 * are reported through the class logger and never thrown to the caller.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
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
 * Allows us to log dataflow runtime errors into a special log file.
 */
public class DataflowErrorRecordLogger {
    private static final Logger logger = LoggerFactory.getLogger(DataflowErrorRecordLogger.class);

    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss SSS";

    private LoggingConfigurationProvider loggingConfigProvider;
    private File logFile;
    private String errorLogFilename;

    /**
     * Sets the logging config provider
     * @param loggingConfigProvider The logging configuration provider
     */
    public void setLoggingConfigProvider(LoggingConfigurationProvider loggingConfigProvider) {     this.loggingConfigProvider = loggingConfigProvider; }

    /**
     * Sets the error log filename
     * @param errorLogFilename The name of the error log file
     */
    public void setErrorLogFilename(String errorLogFilename) { this.errorLogFilename = errorLogFilename; }

    public void initialize() {
        // The path is relative to the repository directory, inside its "logs" subfolder.
        logFile = new File(RuntimeSystemUtils.REPOSITORY_DIR, "logs/" + errorLogFilename);
    }

    public void log(DataflowError error) {
        // Nothing is written for a null error, for inspection run mode, or when the provider's
        // last-record-on-error setting is off; that setting gates the whole entry, not just the
        // last-record line.
        if (error != null && !error.getRunMode().equals(RunMode.INSPECTION)
                && loggingConfigProvider.getLogLastRecordReadOnError()) {
            try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
                // The header holds the formatted timestamp, dataflow, thrower and run mode,
                // separated by " | " and ending with " mode".
                writer.println(formatTimestamp(error.getTimestamp()) + " | " + error.getDataflow() + " | " + error.getThrower() + " | " + error.getRunMode() + " mode");

                if (error.getLastReadData() != null) {
                    writer.println("Last record read: " + error.getLastReadData());
                }
                writer.println(error.getStackTrace());
            }
            catch (IOException e) {
                // Only the message goes to warn level; the full exception is logged at debug level
                // on the next line.
                logger.warn("Unable to write to error record log file: " + logFile + " (" + e.getMessage() + ")");
                logger.debug("Error log file exception", e);
            }
        }
    }

    private String formatTimestamp(Date date) {
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        return format.format(date);
    }
}
