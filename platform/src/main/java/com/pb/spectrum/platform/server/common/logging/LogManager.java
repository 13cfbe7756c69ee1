package com.pb.spectrum.platform.server.common.logging;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

/**
 * Reads and sets the level of a logging category. The server's commons-logging output goes
 * through SLF4J to Logback, so the levels are set there; names are TRACE, DEBUG, INFO, WARN,
 * ERROR, FATAL, OFF and ALL, and DEFAULT for the parent category's level.
 */
public class LogManager {

    public void setLogLevel(String name, String priority) {
        logger(name).setLevel(toLevel(priority));
    }

    /** The category's effective level (its own or the nearest parent's). */
    public String getLogLevel(String name) {
        return logger(name).getEffectiveLevel().toString();
    }

    private static Logger logger(String name) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        return context.getLogger(name == null || "root".equalsIgnoreCase(name) ? Logger.ROOT_LOGGER_NAME : name);
    }

    private static Level toLevel(String priority) {
        String p = priority == null ? "" : priority.trim().toUpperCase();
        switch (p) {
            case "TRACE": return Level.TRACE;
            case "DEBUG": return Level.DEBUG;
            case "INFO": return Level.INFO;
            case "WARN": return Level.WARN;
            case "ERROR":
            case "FATAL": return Level.ERROR;
            case "OFF": return Level.OFF;
            case "ALL": return Level.ALL;
            case "DEFAULT": return null; // the parent category's level
            default: throw new IllegalArgumentException("Unknown logging priority: " + priority);
        }
    }
}
