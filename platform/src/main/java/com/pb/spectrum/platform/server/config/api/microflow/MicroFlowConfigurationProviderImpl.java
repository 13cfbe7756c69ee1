/*
 * Keeps two settings in volatile fields, so each getter call on any thread sees the latest setter
 * write without locking. Until set, both keep Java defaults: a multiplier of 0.0, and failing the
 * job switched off.
 */
package com.pb.spectrum.platform.server.config.api.microflow;

/**
 * The server's settings for distributed stages, kept in memory (set from the server's settings).
 */
public class MicroFlowConfigurationProviderImpl implements MicroFlowConfigurationProvider {

    private volatile double multiplier;
    private volatile boolean failJobOnMicroFlowException;

    @Override
    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    @Override
    public boolean isFailJobOnMicroFlowException() {
        return failJobOnMicroFlowException;
    }

    public void setFailJobOnMicroFlowException(boolean failJobOnMicroFlowException) {
        this.failJobOnMicroFlowException = failJobOnMicroFlowException;
    }
}
