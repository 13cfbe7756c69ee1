/*
 * Forwards the database resource configurations listed by a remote server to
 * RemoteProductResourceConfigurationProcessor, together with that server. Removal asks the same
 * processor to drop the server's resources. All three methods are synchronized on this instance,
 * so adds, updates and removals never interleave here. The setter must be called before any
 * process method.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.resource;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.RemoteProductResourceConfigurationProcessor;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteServerDatabaseResourceProcessor implements RemoteServerProcessor {
	private static final Logger logger = LoggerFactory.getLogger(RemoteServerDatabaseResourceProcessor.class);

	private RemoteProductResourceConfigurationProcessor remoteProductResourceConfigurationProcessor;

	/**
	 * Set the remote product resource processor
	 *
	 * @param remoteProductResourceConfigurationProcessor
	 * 		The remote product resource processor
	 */
	public void setRemoteProductResourceConfigurationProcessor(RemoteProductResourceConfigurationProcessor remoteProductResourceConfigurationProcessor) {
		this.remoteProductResourceConfigurationProcessor = remoteProductResourceConfigurationProcessor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void processAddEntry(RemoteServerEntry entry)
			throws SpectrumException {
		// The resource list comes from a service created on the remote entry, so a failing remote
		// call throws before anything is updated locally.
		ProductResourceConfigurationProvider remoteResourceProcessor =
				entry.createService(ProductResourceConfigurationProvider.class);

		Collection<ProductResourceConfiguration> resourceConfigurations = remoteResourceProcessor.listProductResourceConfigurations();
		remoteProductResourceConfigurationProcessor.updateRemoteProductResources(resourceConfigurations, entry.getRemoteServer());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void processUpdateEntry(RemoteServerEntry currentEntry,
									RemoteServerEntry newEntry)
			throws SpectrumException {
		// The resources of newEntry are listed first, so a failing remote call throws before
		// anything is updated locally. The current server's resources are then dropped and the
		// new list is passed on with the new server.
		ProductResourceConfigurationProvider remoteResourceProcessor =
				newEntry.createService(ProductResourceConfigurationProvider.class);

		Collection<ProductResourceConfiguration> resourceConfigurations = remoteResourceProcessor.listProductResourceConfigurations();
		remoteProductResourceConfigurationProcessor.removeRemoteProductResources(currentEntry.getRemoteServer());
		remoteProductResourceConfigurationProcessor.updateRemoteProductResources(resourceConfigurations, newEntry.getRemoteServer());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void processRemoveEntry(RemoteServerEntry entry)
			throws SpectrumException {
		// Removal makes no remote call; the server object alone identifies which resources to
		// drop.
		remoteProductResourceConfigurationProcessor.removeRemoteProductResources(entry.getRemoteServer());
	}
}
