/*
 * Runs inside the child JVM that MethodInvokerControllerFactory starts. main takes the id, the
 * component class and the RMI port, and builds the controller. The controller creates the
 * component through ComponentFactory from the process environment, binds a blocking server socket
 * on a dynamically acquired port, and starts a MethodInvokerSocketListener thread that serves
 * calls on the component. main then exports the controller over RMI and binds it under the id, and
 * that binding is what the parent's polling waits for. The parent then uses initialize and
 * getPort, plus monitor calls that delegate to MonitorFactory in this JVM, and close disposes the
 * component and stops the listener.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.dcg.component.Disposable;
import com.g1.dcg.component.Initializable;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.ComponentFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.ExceptionUtil;
import com.pb.spectrum.platform.server.runtime.core.util.DynamicPortAcquisition;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MethodInvokerControllerImpl implements MethodInvokerController {

    private static final Log log = LogFactory.getLog(MethodInvokerControllerImpl.class);
 
    private Object target;
    private MethodInvokerSocketListener socketListener;
    private int socketPort;

    /**
     * Creates the target component and starts the socket listener for it.
     * 
     * @param classname name of the component class
     */
    MethodInvokerControllerImpl(final String classname) throws ClassNotFoundException, IOException, IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {
        ComponentFactory factory = new ComponentFactory();
        Properties env = new Properties();
        // The whole process environment, which the parent assembled from module and user
        // variables, is passed as the component's configuration.
        for (String value : System.getenv().keySet()) {
            env.setProperty(value, System.getenv(value));
            if (log.isDebugEnabled()) {
                log.debug("  --> " + value + "=" + System.getenv(value));
            }
        }

        // The class is loaded separately so the listener gets both the instance and its declared
        // type.
        Class targetClass = Class.forName(classname);
        target = factory.createComponent(classname, env);

        socketPort = DynamicPortAcquisition.acquirePort();
        if (log.isDebugEnabled()) {
            log.debug("*** Creating socket on port " + socketPort + " " + target);
        }
        ServerSocketChannel serverChannel = ServerSocketChannel.open();
        serverChannel.configureBlocking(true);
        ServerSocket serverSocket = serverChannel.socket();
        // The socket is bound on all local addresses at the acquired port, and that same port is
        // what getPort reports to the parent.
        serverSocket.bind(new InetSocketAddress(socketPort));
        socketListener = new MethodInvokerSocketListener(target, targetClass, serverChannel);
        // A thread started from main is non-daemon by default, so it keeps this JVM alive after
        // main returns.
        new Thread(socketListener).start();
    }

    @Override
    public void initialize() throws RemoteException {
        try {
            // Only components that implement Initializable are initialized, and any exception they
            // throw is converted into a RemoteException.
            if (target instanceof Initializable) {
                ((Initializable) target).initialize();
            }
        }
        catch (Exception e) {
            throw ExceptionUtil.createRemoteException(e);
        }
    }

    @Override
    public int getPort() throws RemoteException {
        return socketPort;
    }

    public void enable() throws RemoteException {
        MonitorFactory.enable();
    }

    public void disable() throws RemoteException {
        MonitorFactory.disable();
    }

    public boolean isEnabled() {
        return MonitorFactory.isEnabled();
    }

    public void reset() {
        MonitorFactory.reset();
    }

    public List getMonitorMetrics() {
        return MonitorFactory.getMonitorMetrics();
    }
    
    @Override
    public void close() throws RemoteException {
        // A RuntimeException from dispose is logged so that the socket listener is still closed
        // afterwards.
        if (target instanceof Disposable) {
            try {
                ((Disposable)target).dispose();
            }
            catch (RuntimeException e) {
                log.warn("Error disposing remote component", e);
            }
        }
        socketListener.close();
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 3) {
            throw new RuntimeException("Requires name, className and rmiPort parameters");
        }

        String name = args[0];
        String classname = args[1];
        int rmiPort = Integer.parseInt(args[2]);

        if (log.isDebugEnabled()) {
            log.debug("RemoteComponentController launching for name=" + name + ", class=" + classname + ", rmiPort=" + rmiPort);
        }

        MethodInvokerControllerImpl controller = new MethodInvokerControllerImpl(classname);

        // Create and bind the concrete class to the RMI Registry
        MethodInvokerController stub = (MethodInvokerController) UnicastRemoteObject.exportObject(controller, 0);
        Registry registry = LocateRegistry.getRegistry(rmiPort);
        // rebind replaces any earlier binding under the same name; once it completes, the parent's
        // lookup of this id succeeds.
        registry.rebind(name, stub);
        if (log.isDebugEnabled()) {
            log.debug("RemoteComponentController bound to at port: " + rmiPort);
        }
    }
}
