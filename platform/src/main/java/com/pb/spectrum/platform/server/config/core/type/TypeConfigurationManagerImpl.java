package com.pb.spectrum.platform.server.config.core.type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.pb.spectrum.platform.server.config.api.type.TypeConfiguration;
import com.pb.spectrum.platform.server.config.api.type.TypeConfigurationProvider;

/**
 * The data types registered on this server, kept in memory by name in the order they came; the
 * type runtime registers and unregisters them, other servers list them (TypeConfigurationListProvider).
 */
public class TypeConfigurationManagerImpl implements TypeConfigurationProvider {

    private final Map<String, TypeConfiguration> types = new LinkedHashMap<String, TypeConfiguration>();

    public synchronized Collection<TypeConfiguration> getTypeConfigurations() {
        return new ArrayList<TypeConfiguration>(types.values());
    }

    public synchronized void register(TypeConfiguration configuration) {
        types.put(configuration.getName(), configuration);
    }

    public synchronized void unregister(String name) {
        types.remove(name);
    }
}
