package com.pb.spectrum.platform.server.config.core.service;

/**
 * Whether service requests are logged, kept in memory; off until switched on.
 */
public class ServiceLoggingConfigurationManagerImpl implements ServiceLoggingConfigurationManager {

    private volatile boolean enabled;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
