package com.pb.spectrum.platform.server.common.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Log filter for component processes: passes the records of the categories listed (comma
 * separated prefixes) in the system property spectrum.log.categories, or every record when the
 * property is not set.
 */
public class LogbackFilter implements Filter {

    public static final String CATEGORIES_PROPERTY = "spectrum.log.categories";

    @Override
    public boolean isLoggable(LogRecord record) {
        String categories = System.getProperty(CATEGORIES_PROPERTY);
        if (categories == null || categories.trim().isEmpty()) {
            return true;
        }
        String name = record.getLoggerName() != null ? record.getLoggerName() : "";
        for (String prefix : categories.split(",")) {
            if (name.startsWith(prefix.trim())) {
                return true;
            }
        }
        return false;
    }
}
