package com.pb.spectrum.platform.server.config.core.logging;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationException;

import java.util.Collection;

/**
 * The log levels of the server's logs, by log name.
 */
public interface LoggingConfigurationManager {

    /** The configuration of the log, or null. */
    LoggingConfiguration getLoggingConfiguration(String name);

    Collection<LoggingConfiguration> listLoggingConfigurations();

    void updateLoggingConfiguration(LoggingConfiguration configuration) throws LoggingConfigurationException;
}
