package com.pb.spectrum.platform.server.config.api.logging;

import java.util.Collection;

/** The stored log levels. */
public interface LoggingConfigurationProvider {
    Collection<LoggingConfiguration> listLoggingConfigurations();

    /** Adds a logger under a label with the default level. */
    void addLoggingConfiguration(String label, String logName) throws LoggingConfigurationException;

    void removeLoggingConfiguration(String logName) throws LoggingConfigurationException;

    /** Whether error logs include the last record read. */
    boolean getLogLastRecordReadOnError();
}
