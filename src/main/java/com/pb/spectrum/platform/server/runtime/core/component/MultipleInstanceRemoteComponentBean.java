/*
 * Gives each caller its own remote connection. Every createMethodInvoker call opens a fresh
 * connection from the inherited factory, records it, and returns an invoker bound to that
 * connection. close shuts down every connection recorded so far. RemoteComponentBeanFactory picks
 * this variant for beans whose metadata is not marked threadsafe.
 */
package com.pb.spectrum.platform.server.runtime.core.component;

import com.g1.dcg.component.remote.RemoteComponentException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnection;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.RemoteComponentConnectionFactory;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MultipleInstanceRemoteComponentBean extends RemoteComponentBean {
    /**
     * Every connection opened and not yet closed. It grows by one for each invoker handed out and
     * is the only record close works from.
     */
    private List<RemoteComponentConnection> connections = new ArrayList<RemoteComponentConnection>();

    public MultipleInstanceRemoteComponentBean(ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties,
            RemoteComponentConnectionFactory factory) {
        super(moduleInfo, remoteBeanMetadata, dynamicProperties, factory);
    }

    @Override
    public MethodInvoker createMethodInvoker() throws MethodInvokerException {
        try {
            RemoteComponentConnection connection = factory.createConnection(moduleInfo, remoteBeanMetadata, dynamicProperties);
            // connect runs before the connection is recorded, so a connection whose connect throws
            // IOException is never added and close will not touch it.
            connection.connect();
            connections.add(connection);
            return connection.createMethodInvoker();
        }
        catch (IOException e) {
            throw new MethodInvokerException(e);
        }
    }

    @Override
    public void close() throws RemoteComponentException {
        // Iterates over a copy because entries are removed from the field inside the loop. A
        // RemoteException ends the loop at once, and that connection and any later ones stay in
        // the list, so a second close tries them again.
        List<RemoteComponentConnection> connections = new ArrayList<RemoteComponentConnection>(this.connections);
        for (RemoteComponentConnection connection : connections) {
            try {
                connection.close();
                this.connections.remove(connection);
            }
            catch (RemoteException e) {
                throw new RemoteComponentException(e);
            }
        }
    }

}
