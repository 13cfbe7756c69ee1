/*
 * Shares one lazily opened connection among all callers of a threadsafe bean. The first
 * createMethodInvoker creates and connects it, and later calls only create further invokers on
 * that same connection. close shuts the connection down.
 */
package com.pb.spectrum.platform.server.runtime.core.component;

import com.g1.dcg.component.remote.RemoteComponentException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerSetupException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnection;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnectionFactory;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Properties;

public class SingleInstanceRemoteComponentBean extends RemoteComponentBean {
    private RemoteComponentConnection connection;

    public SingleInstanceRemoteComponentBean(ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties,
            RemoteComponentConnectionFactory factory) {
        super(moduleInfo, remoteBeanMetadata, dynamicProperties, factory);
    }
    /**
     * synchronized so that concurrent first calls open only one connection between them.
     */
    public synchronized MethodInvoker createMethodInvoker() throws MethodInvokerException {
        try {
            if (connection == null) {
                RemoteComponentConnection newConnection = factory.createConnection(moduleInfo, remoteBeanMetadata, dynamicProperties);
                newConnection.connect();
                connection = newConnection;
            }
            return connection.createMethodInvoker();
        } catch (IOException e) {
            // Here failures are wrapped as MethodInvokerSetupException, whereas the multi-instance
            // variant throws plain MethodInvokerException.
            throw new MethodInvokerSetupException(e);
        }
    }

    /**
     * Does nothing if no invoker was ever requested, because the connection is only made on first
     * use.
     */
    public void close() throws RemoteComponentException {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (RemoteException e) {
            throw new RemoteComponentException(e);
        }
    }

}
