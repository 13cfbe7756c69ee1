/*
 * Holds a service's option values together with a selected remote server id and the list of remote
 * servers to choose from; the no-argument constructor leaves all three null.
 */
package com.pb.spectrum.platform.server.config.rest.managers.service;

import com.pb.spectrum.platform.server.config.api.webview.RemoteServer;

import java.util.List;
import java.util.Map;

public class ServiceOptions {
	private Map<String,String> options;
	private String remoteServerId;
	private List<RemoteServer> remoteServers;

	public ServiceOptions() {	}

	public ServiceOptions(Map<String, String> options, String remoteServerId, List<RemoteServer> remoteServers) {
		this.options = options;
		this.remoteServerId = remoteServerId;
		this.remoteServers = remoteServers;
	}

	public Map<String, String> getOptions() {
		return options;
	}

	public String getRemoteServerId() {
		return remoteServerId;
	}

	public List<RemoteServer> getRemoteServers() {
		return remoteServers;
	}	
}
