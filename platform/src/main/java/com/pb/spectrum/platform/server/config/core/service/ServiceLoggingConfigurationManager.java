package com.pb.spectrum.platform.server.config.core.service;

/**
 * Whether service requests are written to the service transaction log.
 */
public interface ServiceLoggingConfigurationManager {

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
