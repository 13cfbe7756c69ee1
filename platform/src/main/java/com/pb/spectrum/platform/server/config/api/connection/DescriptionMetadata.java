/*
 * Mutable holder of a single description string. The no-argument constructor leaves it null until
 * setDescription is called, and nothing checks the value.
 */
package com.pb.spectrum.platform.server.config.api.connection;

/**
 * Description of a resource connection type.
 */
public class DescriptionMetadata {

    private String description;

    public DescriptionMetadata() {
    }

    public DescriptionMetadata(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
