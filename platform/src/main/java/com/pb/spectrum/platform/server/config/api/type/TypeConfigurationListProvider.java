package com.pb.spectrum.platform.server.config.api.type;

import java.util.Collection;

/**
 * Lists the data types a server knows.
 */
public interface TypeConfigurationListProvider {

    Collection<TypeConfiguration> getTypeConfigurations();
}
