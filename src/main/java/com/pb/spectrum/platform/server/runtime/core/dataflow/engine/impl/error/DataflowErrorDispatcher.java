/*
 * Routes the failures of running dataflows: each one goes to the server log and, when a record
 * logger is set, to the dataflow error log with the last record read.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataflowErrorDispatcher {

    private static final Logger log = LoggerFactory.getLogger(DataflowErrorDispatcher.class);

    private DataflowErrorRecordLogger errorRecordLogger;

    public void setErrorRecordLogger(DataflowErrorRecordLogger errorRecordLogger) {
        this.errorRecordLogger = errorRecordLogger;
    }

    public void dispatch(DataflowError error) {
        log.error(error.toString(false));
        if (errorRecordLogger != null) {
            errorRecordLogger.log(error);
        }
    }
}
