/*
 * Keeps the service router in step with the list of remote servers: adding an entry registers a
 * gateway for that server, removing an entry unregisters it, and an update does both. All three
 * methods are synchronized on the processor, so an update's remove and add run with no other
 * change in between.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.service;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.core.service.impl.ServiceRouter;

public class RemoteServerServiceProcessor implements RemoteServerProcessor {
	private static final String[] LEGACY_SERVER_VERSIONS = {"5.6", "5.7"};
	private ServiceRouter serviceRouter;

	public void setServiceRouter(ServiceRouter serviceRouter) {
		this.serviceRouter = serviceRouter;
	}

	public synchronized void processAddEntry(RemoteServerEntry entry) throws SpectrumException {
		serviceRouter.register(createGateway(entry), entry.getRemoteServer());
	}

	public synchronized void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry)
			throws SpectrumException {
		processRemoveEntry(currentEntry);
		processAddEntry(newEntry);
	}

	public synchronized void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException {
		serviceRouter.unregister(entry.getRemoteServer());
	}

	/**
	 * Legacy servers are reached through the message protocol, all others through Hessian.
	 */
	private ServiceGateway createGateway(RemoteServerEntry entry) {
		ServiceGateway messageProcessor = null;
		
		String version = entry.getRemoteServer().getVersion();
		
		for (String legacyVersion : LEGACY_SERVER_VERSIONS) {
			// This is a prefix match: "5.7.3" gets the message-protocol gateway, built from the
			// RemoteServer alone, while "6.0" falls through to the Hessian gateway, which uses the
			// whole entry.
			if (version.startsWith(legacyVersion)) {
				messageProcessor = new RemoteMessageProcessor(entry.getRemoteServer());
			}
		}

		if (messageProcessor == null) {
			messageProcessor = new HessianRemoteMessageProcessor(entry);
		}

		return messageProcessor;
	}

}
