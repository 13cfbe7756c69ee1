/*
 * Holds log levels in an insertion-ordered map keyed by log name, seeded at construction with the
 * system log at INFO. Service logs are added at DEFAULT and dropped again on removal. Every read
 * returns fresh copies, so changing a returned object changes nothing stored. An update is handed
 * to the logging runtime before the stored level changes, so a level the runtime rejects is never
 * recorded. After construction, each map access runs under the instance lock.
 */
package com.pb.spectrum.platform.server.config.core.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationException;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.logging.LoggingRuntimeManager;

/**
 * The log levels, kept in memory by log name: the system log (label "System", log com.g1.dcg)
 * and one log per exposed service, added at level DEFAULT (the system log's level). A changed or
 * removed level is handed to the logging runtime. Readers get copies.
 */
public class LoggingConfigurationManagerImpl implements LoggingConfigurationManager, LoggingConfigurationProvider {

    /**
     * DEFAULT marks a log that follows the system log's level; it is sent to the runtime as an
     * ordinary level string.
     */
    private static final String DEFAULT_LEVEL = "DEFAULT";

    private final Map<String, LoggingConfiguration> configurations = new LinkedHashMap<String, LoggingConfiguration>();
    private LoggingRuntimeManager loggingRuntimeManager;
    /**
     * Only stored and reported through getLogLastRecordReadOnError; it takes no part in the level
     * map.
     */
    private boolean logLastRecordReadOnError;

    public LoggingConfigurationManagerImpl() {
        configurations.put("com.g1.dcg", new LoggingConfiguration("System", "com.g1.dcg", "INFO"));
    }

    public void setLoggingRuntimeManager(LoggingRuntimeManager loggingRuntimeManager) {
        this.loggingRuntimeManager = loggingRuntimeManager;
    }

    public void setLogLastRecordReadOnError(boolean logLastRecordReadOnError) {
        this.logLastRecordReadOnError = logLastRecordReadOnError;
    }

    public synchronized LoggingConfiguration getLoggingConfiguration(String name) {
        LoggingConfiguration configuration = configurations.get(name);
        return configuration != null ? copy(configuration) : null;
    }

    public synchronized Collection<LoggingConfiguration> listLoggingConfigurations() {
        List<LoggingConfiguration> list = new ArrayList<LoggingConfiguration>();
        for (LoggingConfiguration configuration : configurations.values()) {
            list.add(copy(configuration));
        }
        return list;
    }

    public synchronized void updateLoggingConfiguration(LoggingConfiguration configuration) throws LoggingConfigurationException {
        // Works on a copy of the stored entry. An unknown name fails here, before anything reaches
        // the runtime.
        LoggingConfiguration stored = getLoggingConfiguration(configuration.getLogName());
        if (stored == null) {
            throw new LoggingConfigurationException("No log named " + configuration.getLogName());
        }
        stored.setLevel(configuration.getLevel());
        // If the runtime rejects the level, apply rethrows that IllegalArgumentException as a
        // LoggingConfigurationException. The method then leaves before the map is touched, and the
        // old level stays.
        apply(stored);
        // The method already holds this lock, and Java monitors let the same thread take it again.
        // The entry is looked up anew and changed only if it is still present.
        synchronized (this) {
            LoggingConfiguration current = configurations.get(stored.getLogName());
            if (current != null) {
                current.setLevel(stored.getLevel());
            }
        }
    }

    public void addLoggingConfiguration(String label, String logName) throws LoggingConfigurationException {
        synchronized (this) {
            // A name already present keeps its label and level, so a second add is ignored.
            if (!configurations.containsKey(logName)) {
                configurations.put(logName, new LoggingConfiguration(label, logName, DEFAULT_LEVEL));
            }
        }
    }

    public synchronized void removeLoggingConfiguration(String logName) throws LoggingConfigurationException {
        LoggingConfiguration removed;
        synchronized (this) {
            removed = configurations.remove(logName);
        }
        // Nothing reaches the runtime for a name that was not present, or for a log already at
        // DEFAULT.
        if (removed != null && !DEFAULT_LEVEL.equals(removed.getLevel())) {
            // the log goes back to the system log's level
            apply(new LoggingConfiguration(removed.getLabel(), logName, DEFAULT_LEVEL));
        }
    }

    public boolean getLogLastRecordReadOnError() {
        return logLastRecordReadOnError;
    }

    private void apply(LoggingConfiguration configuration) throws LoggingConfigurationException {
        // With no runtime set, levels change only in memory and every level is accepted.
        if (loggingRuntimeManager != null) {
            try {
                loggingRuntimeManager.changeLoggingConfiguration(configuration);
            } catch (IllegalArgumentException e) {
                throw new LoggingConfigurationException(e.getMessage(), e);
            }
        }
    }

    private static LoggingConfiguration copy(LoggingConfiguration configuration) {
        return new LoggingConfiguration(configuration.getLabel(), configuration.getLogName(), configuration.getLevel());
    }
}
