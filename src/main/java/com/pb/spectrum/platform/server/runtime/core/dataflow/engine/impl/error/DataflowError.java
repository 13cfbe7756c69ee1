/*
 * One failure inside a running dataflow: which flow and run mode, which stage (or other thrower)
 * failed, the cause, the last record that stage read, and when it happened.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class DataflowError {

    private final String dataflow;
    private final RunMode runMode;
    private final String thrower;
    private final Throwable cause;
    private final DataMap lastReadData;
    private final Date timestamp = new Date();

    public DataflowError(String dataflow, RunMode runMode, String thrower, Throwable cause, DataMap lastReadData) {
        this.dataflow = dataflow;
        this.runMode = runMode;
        this.thrower = thrower;
        this.cause = cause;
        this.lastReadData = lastReadData;
    }

    public String getDataflow() {
        return dataflow;
    }

    public RunMode getRunMode() {
        return runMode;
    }

    public String getThrower() {
        return thrower;
    }

    public DataMap getLastReadData() {
        return lastReadData;
    }

    public Date getTimestamp() {
        return new Date(timestamp.getTime());
    }

    public String getStackTrace() {
        if (cause == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        cause.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * @param includeLastRecord whether the last record read goes into the text; it holds user
     *                          data, so the server log gets the text without it
     */
    public String toString(boolean includeLastRecord) {
        StringBuilder text = new StringBuilder();
        text.append("Dataflow ").append(dataflow).append(" (").append(runMode).append(" mode): ")
            .append(thrower).append(" failed");
        if (includeLastRecord && lastReadData != null) {
            text.append("\nLast record read: ").append(lastReadData);
        }
        text.append("\n").append(getStackTrace());
        return text.toString();
    }

    @Override
    public String toString() {
        return toString(false);
    }
}
