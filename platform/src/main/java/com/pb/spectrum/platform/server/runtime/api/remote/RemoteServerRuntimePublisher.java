/*
 * Notifications for each remote server lifecycle change, any of which may fail with
 * SpectrumException.
 */
package com.pb.spectrum.platform.server.runtime.api.remote;

import org.springframework.integration.annotation.Header;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;

/**
 * Tells the runtime about remote server configuration changes.
 */
public interface RemoteServerRuntimePublisher {

    void remoteServerAdded(RemoteServer remoteServer) throws SpectrumException;

    void remoteServerUpdated(@Header("existingRemoteServer") RemoteServer currentRemoteServer,
            RemoteServer updatedRemoteServer) throws SpectrumException;

    void remoteServerRemoved(RemoteServer remoteServer) throws SpectrumException;

    void remoteServerRefreshed(RemoteServer remoteServer) throws SpectrumException;
}
