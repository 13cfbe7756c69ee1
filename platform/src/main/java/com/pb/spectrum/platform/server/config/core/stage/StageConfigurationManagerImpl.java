/*
 * Tracks stages by name in two insertion-ordered maps: the latest metadata reported, and the
 * servers each stage was registered on. registerStage overwrites the metadata but adds to the
 * server set, so registrations from several servers accumulate. unregisterStage drops both entries
 * for the name. Every method synchronizes on this object; the getters copy the collections but
 * return the stored StageMetadata objects themselves.
 */
package com.pb.spectrum.platform.server.config.core.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The registered stages, kept in memory: each stage's metadata and the servers it is registered
 * on, as the stage runtime reports registrations.
 */
public class StageConfigurationManagerImpl implements StageConfigurationManager, StageConfigurationProvider, StageDescriptorProvider {

    private final Map<String, StageMetadata> stages = new LinkedHashMap<String, StageMetadata>();
    private final Map<String, Set<ServerDefinition>> servers = new LinkedHashMap<String, Set<ServerDefinition>>();

    @Override
    public synchronized void registerStage(StageRegistration registration) {
        String name = registration.getMetadata().getName();
        // A later registration of the same name replaces the metadata but keeps the stage's place
        // in the order.
        stages.put(name, registration.getMetadata());
        // The set is created even when no server is given, so a stage can be listed with an empty
        // server set.
        Set<ServerDefinition> stageServers = servers.computeIfAbsent(name, n -> new LinkedHashSet<ServerDefinition>());
        if (registration.getConfiguration() != null && registration.getConfiguration().getServer() != null) {
            stageServers.add(registration.getConfiguration().getServer());
        }
    }

    @Override
    public synchronized void unregisterStage(StageMetadata metadata, boolean deleted) {
        stages.remove(metadata.getName());
        // A single unregister removes every server recorded for that stage name.
        servers.remove(metadata.getName());
    }

    @Override
    public synchronized Collection<StageMetadata> getStages() {
        return new ArrayList<StageMetadata>(stages.values());
    }

    @Override
    public synchronized StageMetadata getStage(String stageName) {
        return stages.get(stageName);
    }

    @Override
    public synchronized Set<ServerDefinition> getStageServers(String stageName) {
        Set<ServerDefinition> stageServers = servers.get(stageName);
        // An unknown name gives an empty set, not null. The copy keeps callers from changing the
        // stored set.
        return stageServers == null ? new LinkedHashSet<ServerDefinition>() : new LinkedHashSet<ServerDefinition>(stageServers);
    }
}
