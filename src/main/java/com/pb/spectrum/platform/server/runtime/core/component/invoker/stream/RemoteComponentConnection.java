/*
 * Owns the controller of one remote component and hands out per-call sessions that talk to it.
 * connect() builds the controller through MethodInvokerControllerFactory, with this object as the
 * process callback, and createMethodInvoker() opens a MethodInvokerSession on the controller's
 * port. A session counter, shared by createMethodInvoker(), close() and onProcessDestroy(),
 * decides when the controller may be shut down: it is stopped only when the last session closes.
 * Buffer size and reply timeout are read once from system properties at construction and passed
 * unchanged to every session.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.g1.dcg.server.perfmon.mbean.PerformanceMonitorManager;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerSetupException;
import com.pb.spectrum.platform.server.runtime.core.process.JDKRegistry;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcess;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessCallback;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessException;
import com.pb.spectrum.platform.server.runtime.core.rmi.RMIRegistryManager;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A connection to a remote component.
 */
public class RemoteComponentConnection implements Connection, JavaProcessCallback {

    /**
     * The logger
     */
    private static final Log log = LogFactory.getLog(RemoteComponentConnection.class);
    /**
     * Buffer prefix
     */
    private static final String BUFFER_SIZE_PROPERTY_PREFIX = "g1.server.invoker.channel.buffer.";
    /**
     * Reply timeout prefix
     */
    private static final String REPLY_TIMEOUT_PROPERTY_PREFIX = "g1.server.invoker.timeout.";
    /**
     * The module info
     */
    private ModuleInfo moduleInfo;
    /**
     * The remote bean metadata
     */
    private RemoteBeanMetadata remoteBeanMetadata;
    /**
     * The dynamic properties
     */
    private Properties dynamicProperties;
    /**
     * The buffer size
     */
    private long bufferSize;
    /**
     * The reply timeout
     */
    private int replyTimeout;
    /**
     * The remote component controller
     */
    private MethodInvokerController controller;
    /**
     * Whether the controller is active
     */
    private boolean active;
    /**
     * The number of sessions created on this connection
     */
    private int count = 0;
    /**
     * The RMI registry
     */
    private RMIRegistryManager registryManager;
    /**
     * The JDK registry
     */
    private JDKRegistry jdkRegistry;

    /**
     * Constructor
     *
     * @param moduleInfo The module info
     * @param remoteBeanMetadata The remote bean metadata
     * @param dynamicProperties The dynamic properties
     * @param registryManager The RMI registry
     * @param jdkRegistry The JDK registry
     */
    public RemoteComponentConnection(ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties, RMIRegistryManager registryManager, JDKRegistry jdkRegistry) {
        this.moduleInfo = moduleInfo;
        this.remoteBeanMetadata = remoteBeanMetadata;
        this.dynamicProperties = dynamicProperties;
        this.registryManager = registryManager;
        // Both lookups use remoteBeanMetadata.getName(), so they must stay after the metadata
        // field is assigned.
        this.bufferSize = getBufferSize();
        this.replyTimeout = getReplyTimeout();
        this.jdkRegistry = jdkRegistry;
    }

    /**
     * Connect to the remote component
     *
     * @throws java.io.IOException
     */
    @Override
    public synchronized void connect() throws IOException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Creating remote component controller");
            }
            MethodInvokerControllerFactory factory = new MethodInvokerControllerFactory(this, registryManager, jdkRegistry);
            controller = factory.create(remoteBeanMetadata, moduleInfo, dynamicProperties);
            // Marked active before initialize() so that, if initialization fails, the close() in
            // the catch blocks still shuts the new controller down; if create() itself fails,
            // active keeps its previous value.
            active = true;
            controller.initialize();
        } catch (RemoteException e) {
            close();
            throw new MethodInvokerSetupException(e);
        } catch (MethodInvokerSetupException e) {
            close();
            throw e;
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    @Override
    public synchronized void reconnect() throws IOException {

        // Probe the controller; reconnect only if it no longer answers
        try {
            // Any exception here is taken as a dead controller and triggers a full connect(),
            // which builds a new controller; this includes the NullPointerException thrown when no
            // controller has been created yet. If the probe answers, nothing changes.
            controller.getPort();
        } catch (Exception e) {
            log.info("Reconnecting to remote component: " + remoteBeanMetadata.getName());
            connect();
        }

    }

    /**
     * Gets the port for the connection
     *
     * @return The port for the connection
     * @throws java.io.IOException
     */
    @Override
    public synchronized int getPort() throws IOException {
        return controller.getPort();
    }

    /**
     * Create a method invoker for a single remote method call.  Each method call may
     * go through one path unless there is a failure.  Therefore, the counting is tracked
     * by session to give the outward appearance so that there is one session per client per
     * component.
     *
     * @return The method invoker of the new session
     * @throws IOException
     */
    public synchronized MethodInvoker createMethodInvoker() throws IOException {
        // Incremented before the session exists so each session gets a distinct count, for example
        // 3 when two are open; both failure paths undo it, so a failed session leaves the counter
        // as it was.
        count++;

        try {
            MethodInvokerSession session = new MethodInvokerSession(this, remoteBeanMetadata.getName(), count, bufferSize, replyTimeout);
            session.connect();
            return session.getMethodInvoker();
        } catch (IOException e) {
            count--;
            throw e;
        } catch (Exception e) {
            count--;
            // Non-IO failures are rethrown as IOException carrying only the message.
            throw new IOException(e.getMessage());
        }

    }

    /**
     * Close the connection
     */
    @Override
    public synchronized void close() throws RemoteException {
        // Each call takes one session off the count while active, and the controller is stopped
        // when the count reaches zero or below. With count 2, the first close leaves 1 and the
        // controller running; the second leaves 0, clears active and closes the controller. Once
        // inactive, further calls leave the count untouched.
        if (active && --count <= 0) {
            active = false;
            try {
                // A failure to close is only logged at debug level, and active is already false,
                // so the connection is treated as closed either way.
                controller.close();
            } catch (RemoteException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Error closing controller", e);
                }
            }
        }
    }

    /**
     *
     * @param javaProcess
     * @throws com.pb.spectrum.platform.server.runtime.core.process.JavaProcessException
     */
    @Override
    public void onProcessDestroy(JavaProcess javaProcess) throws JavaProcessException {
        try {
            // Runs when the component's process ends: the controller's monitor is removed and the
            // process name is unbound from the RMI registry, and failures are only logged so the
            // exit handling below still runs.
            PerformanceMonitorManager.removeRemoteMonitor(controller);
            registryManager.getRegistry().unbind(javaProcess.getName());
        } catch (NotBoundException e) {
            log.error("Remote component not registered with RMI. There was probably an exception during initialization of the remote component", e);
        } catch (Exception e) {
            log.error("Exception during unbind of remote component", e);
        }

        try {
            int exitCode = javaProcess.getExitCode();

            if (log.isDebugEnabled()) {
                log.debug("JavaProcess closed with exit code: " + exitCode);
            }

            // A clean exit goes through close(), which counts one session down and stops the
            // controller only at zero; any other exit code just marks the connection inactive, so
            // later close() calls no longer touch the controller or the count.
            if (exitCode == 0) {
                close();
            } else {
                log.warn("Java process returned exit code: " + exitCode);
                synchronized (this) {
                    active = false;
                }
            }
        } catch (RemoteException e) {
            throw new JavaProcessException(e);
        }

    }

    /**
     * Gets the buffer size
     *
     * @return The buffer size
     */
    private long getBufferSize() {
        // The default is 512 KB, which is 524288 bytes. Property values are in kilobytes, so 1024
        // gives 1048576 bytes. The per-bean property, named with the bean name as suffix,
        // overrides the default property.
        long bufferSize = 512 * 1024; //default

        String defaultBufferSizeProp;
        String bufferSizeProp;

        try {
            defaultBufferSizeProp = System.getProperty(BUFFER_SIZE_PROPERTY_PREFIX + "default");
            if (defaultBufferSizeProp != null) {
                bufferSize = Long.valueOf(defaultBufferSizeProp) * 1024l;
            }

            bufferSizeProp = System.getProperty(BUFFER_SIZE_PROPERTY_PREFIX + remoteBeanMetadata.getName());
            if (bufferSizeProp != null) {
                bufferSize = Long.valueOf(bufferSizeProp) * 1024l;
            }
        } catch (NumberFormatException e) {
            log.warn("Invalid buffer size specified for " + remoteBeanMetadata.getName() + ". Using default.");
        }

        return bufferSize;
    }

    /**
     * Gets the reply timeout for the component
     * @return The reply timeout
     */
    private int getReplyTimeout() {
        // -1 is returned when neither property is set; the per-bean property overrides the default
        // one, and a bad value keeps whatever was set before it, as for the buffer size.
        int replyTimeout = -1; // default reply
        String replyTimeoutProp;
        String defaultTimeout;

        try {
            defaultTimeout = System.getProperty(REPLY_TIMEOUT_PROPERTY_PREFIX + "default");
            if (defaultTimeout != null) {
                replyTimeout = Integer.valueOf(defaultTimeout);
            }

            replyTimeoutProp = System.getProperty(REPLY_TIMEOUT_PROPERTY_PREFIX + remoteBeanMetadata.getName());
            if (replyTimeoutProp != null) {
                replyTimeout = Integer.valueOf(replyTimeoutProp);
            }
        } catch (NumberFormatException e) {
            log.warn("Invalid reply timeout specified for " + remoteBeanMetadata.getName() + ".  Using default.");
        }

        return replyTimeout;
    }
}
