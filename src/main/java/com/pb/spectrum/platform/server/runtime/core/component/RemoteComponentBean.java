/*
 * Holds what is needed to reach one remote component: module info, bean metadata, dynamic
 * properties and a connection factory. How connections are shared is left to subclasses, which
 * build connections from these protected fields. Only the constructor sets the fields.
 */
package com.pb.spectrum.platform.server.runtime.core.component;

import com.g1.dcg.component.remote.RemoteComponentException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnectionFactory;

import java.util.Properties;

public abstract class RemoteComponentBean {
    protected ModuleInfo moduleInfo;
    protected RemoteBeanMetadata remoteBeanMetadata;
    protected Properties dynamicProperties;
    protected RemoteComponentConnectionFactory factory;

    public RemoteComponentBean(ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties,
            RemoteComponentConnectionFactory factory) {
        this.moduleInfo = moduleInfo;
        this.remoteBeanMetadata = remoteBeanMetadata;
        this.dynamicProperties = dynamicProperties;
        this.factory = factory;
    }
    public ModuleInfo getModuleInfo() {
        return moduleInfo;
    }
    public RemoteBeanMetadata getRemoteBeanMetadata() {
        return remoteBeanMetadata;
    }
    public Properties getDynamicProperties() {
        return dynamicProperties;
    }
    /**
     * Each call yields an invoker for one caller. Whether calls share one connection or each open
     * their own is decided by the subclass.
     */
    public abstract MethodInvoker createMethodInvoker() throws MethodInvokerException;
    /**
     * Releases whatever connections the subclass opened.
     */
    public abstract void close() throws RemoteComponentException;

}
