package com.pb.spectrum.platform.server.runtime.core.rmi;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Owns the RMI registry that remote component processes bind their controllers in. The registry
 * is created on the configured port (property port; 0 picks a free one) at start.
 */
public class RMIRegistryManager {

    private static final Log log = LogFactory.getLog(RMIRegistryManager.class);

    private int port;
    private Registry registry;

    public void setPort(int port) {
        this.port = port;
    }

    public synchronized void start() throws RemoteException {
        if (registry != null) {
            return;
        }
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                throw new RemoteException("No free port for the RMI registry", e);
            }
        }
        registry = LocateRegistry.createRegistry(port);
        log.info("RMI registry started on port " + port);
    }

    public synchronized void stop() {
        if (registry != null) {
            try {
                UnicastRemoteObject.unexportObject(registry, true);
            } catch (NoSuchObjectException e) {
                log.debug("RMI registry already stopped", e);
            }
            registry = null;
        }
    }

    /** The port of the registry; starts it if needed. */
    public synchronized int getPort() throws RemoteException {
        start();
        return port;
    }

    /** The registry; starts it if needed. */
    public synchronized Registry getRegistry() throws RemoteException {
        start();
        return registry;
    }
}
