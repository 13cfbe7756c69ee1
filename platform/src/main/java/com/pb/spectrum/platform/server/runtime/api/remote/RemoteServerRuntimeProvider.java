package com.pb.spectrum.platform.server.runtime.api.remote;

import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerException;

/**
 * Looks up and tests remote servers.
 */
public interface RemoteServerRuntimeProvider {

    RemoteServer getRemoteServer(String serverId);

    /** True when the server can be reached with its account. */
    boolean testRemoteServer(RemoteServer remoteServer) throws RemoteServerException;
}
