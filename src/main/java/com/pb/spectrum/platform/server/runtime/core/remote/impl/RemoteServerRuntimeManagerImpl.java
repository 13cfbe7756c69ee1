/*
 * Keeps two collaborators in step for every remote server change: RemoteServerSupport, the runtime
 * side, is always called first, and the configuration provider second. If either call fails, the
 * support side is undone, by removing the server or re-applying the current state, and the
 * exception is rethrown. start registers every configured server through the same add path.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl;

import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerException;
import com.pb.spectrum.platform.server.common.remote.RemoteServerSupport;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.remote.RemoteServerRuntimeManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.annotation.Header;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Implementation of RemoteServerRuntimeManager
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=RemoteServerRuntimeManager", description = "Remote Server Runtime Manager")
public class RemoteServerRuntimeManagerImpl implements
		RemoteServerRuntimeManager {
	private static final Log log = LogFactory
			.getLog(RemoteServerRuntimeManager.class);

	private RemoteServerConfigurationProvider remoteServerConfigProvider;

	private RemoteServerSupport remoteServerSupport;

	public void setRemoteServerConfigurationProvider(
			RemoteServerConfigurationProvider configProvider) {
		this.remoteServerConfigProvider = configProvider;
	}

	public void setRemoteServerSupport(RemoteServerSupport remoteServerSupport) {
		this.remoteServerSupport = remoteServerSupport;
	}

	@SystemMethod
	public void start() {
		// A SpectrumException from one server is logged so the others still register; a
		// RuntimeException is not caught here and ends start.
		for (RemoteServer rs : remoteServerConfigProvider.listRemoteServers()) {
			try {
				remoteServerAdded(rs);
			} catch (SpectrumException e) {
				// ensure one remote server doesn't cause the rest to fail to
				// start
				log.error("Unable to register remote server " + rs, e);
			}
		}
		log.info("Started");
	}

	public void stop() {
		log.info("Stopped");
	}

	public RemoteServer getRemoteServer(String serverId) {
		return remoteServerConfigProvider.getRemoteServerById(serverId);
	}

	public void remoteServerAdded(RemoteServer remoteServer)
			throws SpectrumException {
		try {
			// If the configuration provider rejects the server after support accepted it, the
			// catch blocks below remove it from support again.
			remoteServerSupport.remoteServerAdded(remoteServer);
			remoteServerConfigProvider.remoteServerAdded(remoteServer);
		} catch (RuntimeException ex) {
			remoteServerSupport.remoteServerRemoved(remoteServer);
			throw ex;
		} catch (SpectrumException ex) {
			remoteServerSupport.remoteServerRemoved(remoteServer);
			throw ex;
		}
	}

	public void remoteServerUpdated(
			@Header("existingRemoteServer") RemoteServer currentRemoteServer,
			RemoteServer updatedRemoteServer) throws SpectrumException {
		try {
			remoteServerSupport.remoteServerUpdated(currentRemoteServer,
					updatedRemoteServer);

			remoteServerConfigProvider.remoteServerUpdated(currentRemoteServer,
					updatedRemoteServer);

		} catch (RuntimeException ex) {
			// Support is rolled back by applying the current server as its own update.
			remoteServerSupport.remoteServerUpdated(currentRemoteServer,
					currentRemoteServer);
			throw ex;
		} catch (SpectrumException ex) {
			remoteServerSupport.remoteServerUpdated(currentRemoteServer,
					currentRemoteServer);
			throw ex;

		}

	}

	public void remoteServerRemoved(RemoteServer remoteServer)
			throws SpectrumException {
		if (remoteServer != null) {
			// A null server is ignored; refreshing has no rollback.
			remoteServerSupport.remoteServerRemoved(remoteServer);
			remoteServerConfigProvider.remoteServerRemoved(remoteServer);
		}
	}

	public void remoteServerRefreshed(RemoteServer remoteServer) throws SpectrumException {
		remoteServerSupport.remoteServerRefreshed(remoteServer);
		remoteServerConfigProvider.remoteServerRefreshed(remoteServer);
	}

	public boolean testRemoteServer(RemoteServer remoteServer)
			throws RemoteServerException {
		boolean successful = false;
		if (remoteServer == null) {
			log.error("RemoteServer cannot be null");
		}

		// Even a null server reaches the test; any exception, including that case, yields false
		// and is only logged at debug level.
		try {
			remoteServerSupport.test(remoteServer);
			successful = true;
		} catch (Exception e) {
			// we don't want to trigger any alarms since this is nonfatal so
			// we'll log it on debug only
			if (log.isDebugEnabled()) {
				log.debug(e);
			}

		}

		return successful;
	}
}
