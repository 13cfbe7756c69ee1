package com.pb.spectrum.platform.server.config.api.expiration;

/**
 * Checks licences and data for coming expiry and notifies the configured addresses.
 */
public interface ExpirationConfigurationProvider {

    /** Runs the check with system rights (from the maintenance task). */
    void checkExpirationAsSystem() throws ExpirationConfigurationException;
}
