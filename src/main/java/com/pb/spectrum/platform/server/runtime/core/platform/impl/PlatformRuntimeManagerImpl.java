/*
 * Reports platform facts by delegating to three injected collaborators. Identity comes from the
 * platform configuration provider, version data from the bean registry, and cluster details from
 * ClusterInfo. The instance identifier is derived from the agent runtime identifier, so both
 * always agree. Each collaborator must be set before the method that uses it is called.
 */
package com.pb.spectrum.platform.server.runtime.core.platform.impl;

import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.config.api.platform.PlatformConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;

import java.util.List;

public class PlatformRuntimeManagerImpl implements PlatformRuntimeManager, PlatformInfo {
	private final static String COMPONENT_INFO_LABEL = "Component Information";
	private PlatformConfigurationProvider platformConfigurationProvider;
	private BeanRegistry beanRegistry;
    private ClusterInfo clusterInfo;
    
	public void setPlatformConfigurationProvider(PlatformConfigurationProvider configProvider){
		this.platformConfigurationProvider = configProvider;
	}
	
	public void setBeanRegistry(BeanRegistry beanRegistry) {
		this.beanRegistry = beanRegistry;
	}
	
	public void setClusterInfo(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }
	
	@Override
	public VersionGroup getVersionGroup() {
		// A new VersionGroup is built on every call, labelled "Component Information" and wrapping
		// whatever version info the registry returns at that moment.
		return new VersionGroup(COMPONENT_INFO_LABEL, beanRegistry.getVersionInfo());
	}
	
	@Override
	@SystemMethod
	public AgentRuntimeIdentifier getAgentRuntimeIdentifier() {
		return platformConfigurationProvider.getAgentRuntimeIdentifier();
	}

	@Override
	public String getInstanceIdentifier() {
		// The instance identifier is the agent runtime id, fetched again from the configuration
		// provider on each call.
		return getAgentRuntimeIdentifier().getAgentRuntimeId();
	}
	
	@Override
	public boolean isClusterEnabled() {
	    // The three cluster methods pass straight through to ClusterInfo and add no caching or
	    // defaults.
	    return clusterInfo.isClusterEnabled();
	}
	
	@Override
	public List<String> getClusterSeeds() {
	    return clusterInfo.getClusterSeeds();
	}
	
	@Override
    public String getClusterAddress() {
        return clusterInfo.getClusterAddress();
    }
}
