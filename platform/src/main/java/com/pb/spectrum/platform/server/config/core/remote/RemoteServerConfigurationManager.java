package com.pb.spectrum.platform.server.config.core.remote;

import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

import java.util.Collection;

/**
 * The remote servers this server knows, and this server itself. Failures the user must see
 * arrive as SpectrumLocalizedRuntimeException.
 */
public interface RemoteServerConfigurationManager {

    ServerDefinition getLocalServer();

    Collection<RemoteServer> listRemoteServers();

    /** The remote server of that name, or null. */
    RemoteServer getRemoteServerByName(String name);

    /** The remote server of that id, or null. */
    RemoteServer getRemoteServerById(String id);

    void addRemoteServer(RemoteServer remoteServer) throws SpectrumLocalizedException;

    void updateRemoteServer(RemoteServer remoteServer) throws SpectrumLocalizedException;

    void removeRemoteServer(String name) throws SpectrumLocalizedException;

    /** Connects to the server; throws if it cannot be reached or refuses the credentials. */
    void testRemoteServer(RemoteServer remoteServer) throws SpectrumLocalizedException;

    /** Reads again what every remote server offers. */
    void refreshRemoteServers() throws SpectrumLocalizedException;
}
