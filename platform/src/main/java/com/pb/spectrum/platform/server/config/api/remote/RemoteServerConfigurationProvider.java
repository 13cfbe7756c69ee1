/*
 * Read access to the known remote servers and to this server's own definition, plus four callbacks
 * through which each change to a remote server is applied to the stored set.
 */
package com.pb.spectrum.platform.server.config.api.remote;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

import java.util.Collection;

/** The stored remote servers, and this server's own definition. */
public interface RemoteServerConfigurationProvider {
    ServerDefinition getLocalServer();

    RemoteServer getRemoteServerById(String serverId);

    RemoteServer getRemoteServerByName(String name);

    Collection<RemoteServer> listRemoteServers();

    void remoteServerAdded(RemoteServer remoteServer) throws SpectrumException;

    /**
     * Receives both the old and the new entry, so an implementation can drop the old one under its
     * old id.
     */
    void remoteServerUpdated(RemoteServer currentRemoteServer, RemoteServer updatedRemoteServer) throws SpectrumException;

    void remoteServerRemoved(RemoteServer remoteServer) throws SpectrumException;

    void remoteServerRefreshed(RemoteServer remoteServer) throws SpectrumException;
}
