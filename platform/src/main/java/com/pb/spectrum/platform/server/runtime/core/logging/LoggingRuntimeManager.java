/*
 * Single-method contract: implementations receive a whole LoggingConfiguration rather than
 * individual logger changes.
 */
package com.pb.spectrum.platform.server.runtime.core.logging;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;

/** Applies log levels at runtime. */
public interface LoggingRuntimeManager {
    void changeLoggingConfiguration(LoggingConfiguration loggingConfiguration);
}
