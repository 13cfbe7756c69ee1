package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * RMI control interface of a remote component process: initialization, the port of its session
 * listener, shutdown and its performance monitors.
 */
public interface MethodInvokerController extends Remote {

    void initialize() throws RemoteException;

    int getPort() throws RemoteException;

    void close() throws RemoteException;

    void enable() throws RemoteException;

    void disable() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    void reset() throws RemoteException;

    List getMonitorMetrics() throws RemoteException;
}
