package com.pb.spectrum.platform.server.config.api.type;

/**
 * Stores the data types registered on this server.
 */
public interface TypeConfigurationProvider extends TypeConfigurationListProvider {

    void register(TypeConfiguration configuration);

    void unregister(String name);
}
