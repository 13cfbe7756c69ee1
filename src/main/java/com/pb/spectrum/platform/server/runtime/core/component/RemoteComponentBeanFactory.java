/*
 * Chooses how a remote bean's connections are shared. Threadsafe metadata gets one shared
 * connection, and anything else gets a new connection per invoker.
 */
package com.pb.spectrum.platform.server.runtime.core.component;

import com.g1.dcg.component.remote.RemoteComponentException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnectionFactory;

import java.util.Properties;

public class RemoteComponentBeanFactory {
    private RemoteComponentConnectionFactory connectionFactory;

    public void setConnectionFactory(RemoteComponentConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * The connection factory must be set before create. It is passed unchanged to each bean, which
     * uses it only when an invoker is requested.
     */
    public RemoteComponentBean create(ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties) throws RemoteComponentException {
        RemoteComponentBean component = null;
        // The flag is read at each call. A threadsafe flag changed on the metadata beforehand, as
        // PooledMethodInvoker does from a system property, therefore decides the variant.
        if (remoteBeanMetadata.isThreadsafe()) {
            component = new SingleInstanceRemoteComponentBean(moduleInfo, remoteBeanMetadata, dynamicProperties, connectionFactory)    ;
        }
        else {
            component = new MultipleInstanceRemoteComponentBean(moduleInfo, remoteBeanMetadata, dynamicProperties, connectionFactory);
        }
        return component;
    }
}
