package com.pb.spectrum.platform.server.config.api.microflow;

/**
 * The server's settings for distributed (micro-flow) stages.
 */
public interface MicroFlowConfigurationProvider {

    /** Runners to start per requested instance. */
    double getMultiplier();

    /** Whether a failed micro-flow request fails the job, rather than marking its records failed. */
    boolean isFailJobOnMicroFlowException();
}
