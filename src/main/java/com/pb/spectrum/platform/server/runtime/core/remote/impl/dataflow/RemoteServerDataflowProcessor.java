/*
 * Moves dataflow stages off a remote server when that server is removed or its id changes.
 * processRemoveEntry asks the configuration provider for every stage bound to the server, grouped
 * by dataflow id. It then picks an alternative server for each stage name from the servers
 * StageRuntimeManager reports for that stage. Only when every stage has an alternative does it
 * rewrite and save each affected dataflow. Both setters must be called before an update or
 * removal; adding a server needs neither.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.dataflow;

import com.pb.spectrum.platform.server.common.api.KeyValue;
import com.pb.spectrum.platform.server.common.api.LocalizedErrorInfo;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.RemoteServerStage;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class RemoteServerDataflowProcessor implements RemoteServerProcessor {

	/**
	 * Server id that findAlternativeServer prefers above all others whenever it appears in a
	 * stage's server list and is not the server being replaced.
	 */
	private static final String DEFAULT_REMOTE_SERVER = "1";
	private StageRuntimeManager stageRuntimeManager;
	private DataflowConfigurationProvider dataflowConfigurationProvider;
	
	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}
	
	public void setDataflowConfigurationProvider(DataflowConfigurationProvider dataflowConfigurationProvider) {
		this.dataflowConfigurationProvider = dataflowConfigurationProvider;
	}
	
	@Override
	public void processAddEntry(RemoteServerEntry entry) throws SpectrumException {
		// nothing to do when a server is added.
	}

	@Override
	public void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException {
		// Only an id change triggers a remap; an update that keeps the same id changes no stage
		// mapping.
		if (!currentEntry.getRemoteServer().getId().equals(newEntry.getRemoteServer().getId())) {
			// Remap everything on the old server to an alternate server.  If there is no alternate server then an exception is thrown.
			processRemoveEntry(currentEntry);
		}		
	}

	@Override
	public void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException {
		String serverId = entry.getRemoteServer().getId();
		Map<String, Collection<RemoteServerStage>> stages = dataflowConfigurationProvider.getRemoteServerStages(serverId);
		
		// Stage names are merged across all dataflows, so one alternative is chosen per name and
		// shared by every dataflow that uses that name.
		Set<String> remoteServerStages = new HashSet<>();
		for (Collection<RemoteServerStage> stageCollection : stages.values()) {
			remoteServerStages.addAll(stageCollection.stream().map(RemoteServerStage::getStageName).collect(Collectors.toSet()));
		}
		
		Set<String> unmappedStages = new HashSet<String>();
		Map<String, String> alternativeServerMappings = new HashMap<>();
		for (String stageName : remoteServerStages) {
			Collection<ServerDefinition> servers = stageRuntimeManager.getServersForStage(stageName);
			String alternativeServer = findAlternativeServer(serverId, servers);
			if (alternativeServer != null) {
				alternativeServerMappings.put(stageName, alternativeServer);
			} else {
				unmappedStages.add(stageName);
			}
		}
		
		// This check runs before any dataflow is touched, so one unmapped stage leaves every
		// dataflow unchanged. The error lists the unmapped stages and all affected dataflow ids.
		if (unmappedStages.size() > 0) {
			// we couldn't find at least one alternate server mapping, so fail.
			throw new SpectrumLocalizedException("Unable to find alternative server mappings for stage: " + unmappedStages,
					"pb.remote.servers.errors.errorNoAlternateMapping", LocalizedErrorInfo.params(
							new KeyValue[] 
									{ 
										new KeyValue("stages", unmappedStages.toString()),
										new KeyValue("dataflows", stages.keySet().toString())
									} ));
		}
		
		// re-map all the stages mapped to the removed server to the alternative server established for each stage.
		for (String dataflowId : stages.keySet()) {
			// A dataflow id that no longer loads aborts the loop. Dataflows saved in earlier
			// iterations keep their new mappings.
			DataflowVersionDefinition dataflowVersionDefinition = dataflowConfigurationProvider.getDataflow(dataflowId);
			if (dataflowVersionDefinition == null) {
				throw new SpectrumException("Unable to load dataflow: " + dataflowId);
			}
			// Only stages still pointing at the removed server are rewritten, each to the
			// alternative chosen for its stage name. The whole definition is then saved back.
			dataflowVersionDefinition.getStages().parallelStream()
				.filter(stage -> Objects.equals(stage.getServerId(), serverId))
				.forEach(stage -> stage.setServerId(alternativeServerMappings.get(stage.getStageName())));
			dataflowConfigurationProvider.updateDataflow(dataflowVersionDefinition, false);
		}
	}

	/**
	 * Scans the candidates in iteration order and returns the DEFAULT_REMOTE_SERVER id as soon as
	 * it is seen, unless it is currentServer. Otherwise it returns the last id that differs from currentServer, or null if
	 * there is none. Example: ids 3, 1, 2 with current 2 return 1 at the second element, and ids
	 * 3, 4 with current 3 return 4. An empty list, or one holding only the current id, returns
	 * null, which marks the stage as unmapped.
	 */
	private String findAlternativeServer(String currentServer, Collection<ServerDefinition> servers) {
		// The assert only fires when assertions are enabled; otherwise a null collection fails
		// with a NullPointerException in the loop.
		assert(servers != null) : "servers cannot be null";
		String alternativeServer = null;
		for (ServerDefinition server : servers) {
			if (server.getId().equals(DEFAULT_REMOTE_SERVER) && !server.getId().equals(currentServer)) {
				return server.getId(); // default server is first choice if it's available, so return immediately.
			} else if (!server.getId().equals(currentServer)) { // last available alternative
				alternativeServer = server.getId();
			}
		}
		return alternativeServer;
	}
}
