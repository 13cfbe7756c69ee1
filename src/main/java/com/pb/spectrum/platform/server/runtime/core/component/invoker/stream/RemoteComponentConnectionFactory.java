/*
 * Creates RemoteComponentConnection objects that share the RMI and JDK registries injected through
 * its setters. Both setters must run before createConnection(); otherwise the connections receive
 * null registries, which they later use to build controllers and to unbind ended processes.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.process.JDKRegistry;
import com.pb.spectrum.platform.server.runtime.core.rmi.RMIRegistryManager;

import java.util.Properties;

public class RemoteComponentConnectionFactory {
    /**
     * The RMI registry
     */
    private RMIRegistryManager registryManager;
    /**
     * The JDK registry
     */
    private JDKRegistry jdkRegistry;

    /**
     * Setter
     *
     * @param registryManager
     */
    public void setRegistryManager(RMIRegistryManager registryManager) {
        this.registryManager = registryManager;
    }

    /**
     * Setter
     *
     * @param jdkRegistry
     */
    public void setJdkRegistry(JDKRegistry jdkRegistry) {
        this.jdkRegistry = jdkRegistry;
    }

    /**
     * Creates the connection to be used for the remote component
     *
     * @param moduleInfo The module info
     * @param remoteBeanMetadata The remote bean info
     * @param dynamicProperties The dynamic properties
     *
     * @return The connection
     */
    public RemoteComponentConnection createConnection(ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties) {
        // Each call returns a new, unconnected connection; connect() must be called on it before
        // createMethodInvoker(), which needs the controller's port.
        return new RemoteComponentConnection(moduleInfo, remoteBeanMetadata, dynamicProperties, registryManager, jdkRegistry);
    }
}
