/*
 * Gives this server an identity and builds the version groups it reports. The identity combines a
 * random id made when the instance is created, the local host name, looked up on each call, and
 * the port given by setPort. getVersionGroups builds "Server Information" and "System Information"
 * from build constants, system properties and the Runtime, then adds the platform runtime's group
 * when a runtime manager has been set.
 */
package com.pb.spectrum.platform.server.config.core.platform;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.g1.dcg.component.VersionInfo;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.config.api.platform.PlatformConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;

/**
 * This server's identity (an id made once per start, its host and HTTP port) and the version
 * groups it reports: the server's version, the system it runs on, and the components the
 * platform runtime knows, when the server has one.
 */
public class PlatformConfigurationManagerImpl implements PlatformConfigurationManager, PlatformConfigurationProvider {

    /**
     * A new random id for each instance, so it does not survive a restart.
     */
    private final String agentRuntimeId = UUID.randomUUID().toString();
    /**
     * Stays 0 until setPort is called.
     */
    private int port;
    private PlatformRuntimeManager platformRuntimeManager;

    public void setPort(int port) {
        this.port = port;
    }

    public void setPlatformRuntimeManager(PlatformRuntimeManager platformRuntimeManager) {
        this.platformRuntimeManager = platformRuntimeManager;
    }

    public AgentRuntimeIdentifier getAgentRuntimeIdentifier() {
        String host;
        try {
            // Looked up on each call, so a changed host name shows up; a failed lookup falls back
            // to "localhost".
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        return new AgentRuntimeIdentifier(agentRuntimeId, host, port);
    }

    public List<VersionGroup> getVersionGroups() {
        List<VersionGroup> groups = new ArrayList<VersionGroup>();

        VersionInfo server = new VersionInfo("Server", CommonSystemUtils.DISPLAY_VERSION);
        server.addAttribute("Build version", CommonSystemUtils.VERSION);
        server.addAttribute("Server directory", CommonSystemUtils.SERVER_DIR);
        List<VersionInfo> serverInfos = new ArrayList<VersionInfo>();
        serverInfos.add(server);
        groups.add(new VersionGroup("Server Information", serverInfos));

        List<VersionInfo> systemInfos = new ArrayList<VersionInfo>();
        VersionInfo java = new VersionInfo("Java", System.getProperty("java.version"));
        java.addAttribute("Vendor", System.getProperty("java.vendor"));
        java.addAttribute("Home", System.getProperty("java.home"));
        // maxMemory is in bytes; integer division gives whole megabytes, truncated, e.g. 536870912
        // bytes gives "512 MB".
        java.addAttribute("Maximum memory", Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
        systemInfos.add(java);
        VersionInfo os = new VersionInfo("Operating system", System.getProperty("os.version"));
        os.addAttribute("Name", System.getProperty("os.name"));
        os.addAttribute("Architecture", System.getProperty("os.arch"));
        os.addAttribute("Processors", Integer.toString(Runtime.getRuntime().availableProcessors()));
        systemInfos.add(os);
        groups.add(new VersionGroup("System Information", systemInfos));

        // Without a runtime manager only the server and system groups are returned.
        if (platformRuntimeManager != null) {
            groups.add(platformRuntimeManager.getVersionGroup());
        }
        return groups;
    }
}
