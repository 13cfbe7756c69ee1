package com.pb.spectrum.platform.server.config.api.job;

/**
 * The server's job settings.
 */
public interface JobConfigurationProvider {

    /** How many malformed records a job may meet before it fails. */
    long getMaximumMalformedRecords();
}
