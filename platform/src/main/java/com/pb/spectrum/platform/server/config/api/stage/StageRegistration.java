/*
 * Bundles a stage's metadata with its run configuration. Only the metadata survives Java
 * serialization, because the configuration field is transient, so a deserialized registration has
 * a null configuration.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import java.io.Serializable;

/**
 * A stage as registered with the server: what it is (metadata) and how it is run
 * (configuration).
 */
public class StageRegistration implements Serializable {

    private static final long serialVersionUID = 1L;

    private StageMetadata metadata;
    /**
     * Not serialized, so after deserialization this is null until setConfiguration is called.
     */
    private transient StageRegistrationConfiguration configuration;

    public StageRegistration() {
    }

    public StageRegistration(StageMetadata metadata, StageRegistrationConfiguration configuration) {
        this.metadata = metadata;
        this.configuration = configuration;
    }

    public StageMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(StageMetadata metadata) {
        this.metadata = metadata;
    }

    public StageRegistrationConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(StageRegistrationConfiguration configuration) {
        this.configuration = configuration;
    }
}
