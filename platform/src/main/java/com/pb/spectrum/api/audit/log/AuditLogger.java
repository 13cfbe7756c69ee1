/*
 * Writes a LogEvent under a module at a Level, optionally with a comment.
 */
package com.pb.spectrum.api.audit.log;

/** Writes audit log entries. */
public interface AuditLogger {
    enum Level {
        INFO, WARN, ERROR
    }

    void log(String module, Level level, LogEvent event);

    void log(String module, Level level, LogEvent event, String comment);
}
