package com.pb.spectrum.platform.server.common.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and sets the level of a logging category. The server's commons-logging output goes
 * through java.util.logging, so the levels are set there; names are TRACE, DEBUG, INFO, WARN,
 * ERROR, FATAL, OFF and ALL, and DEFAULT for the parent category's level.
 */
public class LogManager {

    /** java.util.logging holds loggers weakly: a logger whose level was set is kept here. */
    private final Map<String, Logger> configured = new ConcurrentHashMap<String, Logger>();

    public void setLogLevel(String name, String priority) {
        Logger logger = logger(name);
        logger.setLevel(toLevel(priority));
        configured.put(logger.getName(), logger);
    }

    /** The category's effective level (its own or the nearest parent's). */
    public String getLogLevel(String name) {
        Logger logger = logger(name);
        while (logger != null && logger.getLevel() == null) {
            logger = logger.getParent();
        }
        return logger != null ? toName(logger.getLevel()) : toName(Level.INFO);
    }

    private static Logger logger(String name) {
        return Logger.getLogger(name == null || "root".equalsIgnoreCase(name) ? "" : name);
    }

    private static Level toLevel(String priority) {
        String p = priority == null ? "" : priority.trim().toUpperCase();
        switch (p) {
            case "TRACE": return Level.FINEST;
            case "DEBUG": return Level.FINE;
            case "INFO": return Level.INFO;
            case "WARN": return Level.WARNING;
            case "ERROR":
            case "FATAL": return Level.SEVERE;
            case "OFF": return Level.OFF;
            case "ALL": return Level.ALL;
            case "DEFAULT": return null; // the parent category's level
            default: throw new IllegalArgumentException("Unknown logging priority: " + priority);
        }
    }

    private static String toName(Level level) {
        int value = level.intValue();
        if (level == Level.OFF) {
            return "OFF";
        }
        if (level == Level.ALL) {
            return "ALL";
        }
        if (value >= Level.SEVERE.intValue()) {
            return "ERROR";
        }
        if (value >= Level.WARNING.intValue()) {
            return "WARN";
        }
        if (value >= Level.INFO.intValue()) {
            return "INFO";
        }
        if (value >= Level.FINE.intValue()) {
            return "DEBUG";
        }
        return "TRACE";
    }
}
