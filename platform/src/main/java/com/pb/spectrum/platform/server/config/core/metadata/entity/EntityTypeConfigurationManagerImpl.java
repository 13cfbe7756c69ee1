package com.pb.spectrum.platform.server.config.core.metadata.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityTypeConfigurationProvider;

/**
 * The kinds of metadata entity that deployed archives define, kept in memory by archive name, and
 * the platform's own (its flows), under the name "platform".
 */
public class EntityTypeConfigurationManagerImpl implements EntityTypeConfigurationProvider {

    private final Map<String, List<EntityType>> entityTypes = new LinkedHashMap<String, List<EntityType>>();

    /** The platform's own kinds: a JSON list of entity types, in the form of a CAR's entities.json. */
    public void setPlatformEntityTypes(Resource json) throws IOException {
        try (InputStream in = json.getInputStream()) {
            registerEntityTypes("platform", Arrays.asList(new ObjectMapper().readValue(in, EntityType[].class)));
        }
    }

    public synchronized Collection<EntityType> listEntityTypes() throws EntityException {
        List<EntityType> all = new ArrayList<EntityType>();
        for (List<EntityType> types : entityTypes.values()) {
            all.addAll(types);
        }
        return all;
    }

    public synchronized void registerEntityTypes(String deploymentName, List<EntityType> types) {
        entityTypes.put(deploymentName, new ArrayList<EntityType>(types));
    }

    public synchronized void unregisterEntityTypes(String deploymentName) {
        entityTypes.remove(deploymentName);
    }
}
