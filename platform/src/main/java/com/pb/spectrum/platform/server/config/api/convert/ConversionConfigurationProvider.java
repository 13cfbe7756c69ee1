package com.pb.spectrum.platform.server.config.api.convert;

import java.io.Serializable;

import com.g1.dcg.stage.type.ConversionConfiguration;

/**
 * Stores the system-wide type conversion configuration and its type_converter.* options.
 */
public interface ConversionConfigurationProvider {

    ConversionConfiguration getConversionConfiguration();

    /** Adds an option with its default value unless the key is already set. */
    void registerOption(String key, Serializable value);
}
