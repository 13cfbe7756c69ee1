package com.pb.spectrum.platform.server.config.api.exposure;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.util.Collection;

/** The exposed (runnable) versions of dataflows and process flows. */
public interface ExposureConfigurationProvider {
    /** The exposed version of the named entity. */
    Version getExposedEntity(String name, EntityType type) throws ExposureConfigurationException;

    Collection<Version> listExposedEntities(EntityType type) throws ExposureConfigurationException;
}
