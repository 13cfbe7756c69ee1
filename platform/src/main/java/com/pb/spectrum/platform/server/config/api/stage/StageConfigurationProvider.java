package com.pb.spectrum.platform.server.config.api.stage;

/**
 * Keeps the configuration of registered stages.
 */
public interface StageConfigurationProvider {

    void registerStage(StageRegistration registration);

    /** deleted: the stage is gone for good (not just being re-registered). */
    void unregisterStage(StageMetadata metadata, boolean deleted);
}
