package com.pb.spectrum.platform.server.config.core.exposure;

import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;

/**
 * The exposed versions of dataflows and process flows, as the REST services read them.
 */
public interface ExposureConfigurationManager extends ExposureConfigurationProvider {

    boolean isEntityExposed(String name, EntityType type) throws ExposureConfigurationException;
}
