package com.pb.spectrum.platform.server.config.api.remote;

import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This server's definition (id "local", name "localhost") and the
 * remote servers it is told of, kept in memory by id.
 */
public class RemoteServerConfigurationProviderImpl implements RemoteServerConfigurationProvider, LocalServerProvider {

    private final ServerDefinition localServer = new ServerDefinition("local", "localhost");
    private final Map<String, RemoteServer> remoteServers = new LinkedHashMap<String, RemoteServer>();

    @Override
    public ServerDefinition getLocalServer() {
        return localServer;
    }

    @Override
    public synchronized RemoteServer getRemoteServerById(String serverId) {
        return remoteServers.get(serverId);
    }

    @Override
    public synchronized RemoteServer getRemoteServerByName(String name) {
        for (RemoteServer server : remoteServers.values()) {
            if (server.getName() != null && server.getName().equals(name)) {
                return server;
            }
        }
        return null;
    }

    @Override
    public synchronized Collection<RemoteServer> listRemoteServers() {
        return new ArrayList<RemoteServer>(remoteServers.values());
    }

    @Override
    public synchronized void remoteServerAdded(RemoteServer remoteServer) {
        remoteServers.put(remoteServer.getId(), remoteServer);
    }

    @Override
    public synchronized void remoteServerUpdated(RemoteServer currentRemoteServer, RemoteServer updatedRemoteServer) {
        remoteServers.remove(currentRemoteServer.getId());
        remoteServers.put(updatedRemoteServer.getId(), updatedRemoteServer);
    }

    @Override
    public synchronized void remoteServerRemoved(RemoteServer remoteServer) {
        remoteServers.remove(remoteServer.getId());
    }

    @Override
    public synchronized void remoteServerRefreshed(RemoteServer remoteServer) {
        remoteServers.put(remoteServer.getId(), remoteServer);
    }
}
