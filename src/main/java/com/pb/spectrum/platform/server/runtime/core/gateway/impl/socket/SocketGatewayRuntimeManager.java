/*
 * Runs a socket listener on its own thread as a lifecycle-managed component, and exposes the
 * thread pool that serves its connections as JMX attributes. start builds a cached thread pool and
 * caps its size from the configuration provider. It then hands the pool, the gateway, the port and
 * the backlog to a SocketListenerEngine and launches that engine on a new thread; stop asks the
 * engine to stop. The configuration provider and gateway must be injected, and any non-default
 * port set, before start runs, because start reads them only once. Every pool attribute reads the
 * executor that start creates.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl.socket;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.gateway.Gateway;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.manager.AbstractSmartLifecycleManager;
import com.pb.spectrum.platform.server.config.api.gateway.socket.SocketGatewayConfigurationProvider;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(
    objectName = "com.pb.spectrum.platform.runtime:manager=SocketGatewayRuntimeManager",
    description = "Socket Gateway Runtime Manager")
public class SocketGatewayRuntimeManager extends AbstractSmartLifecycleManager
{
    private static final Log log = LogFactory.getLog(SocketGatewayRuntimeManager.class);
    /**
     * Name handed to NamedThreadFactory for the threads of the connection pool.
     */
    private static final String COLLECTOR_THREAD_NAME = "SocketGateway";
    public static int DEFAULT_PORT = 10119;
    private SocketGatewayConfigurationProvider socketGatewayConfigurationProvider;
    private SocketListenerEngine listener;
    private Gateway gateway;
    private ThreadPoolExecutor executor;
    /**
     * Port handed to the listener when start runs, so changing it later does not affect a listener
     * that is already running.
     */
    private int port = DEFAULT_PORT;

    public void setSocketGatewayConfigurationProvider(SocketGatewayConfigurationProvider configProvider)
    {
        this.socketGatewayConfigurationProvider = configProvider;
    }

    public void setGateway(Gateway gateway)
    {
        this.gateway = gateway;
    }

    @Override
    @SystemMethod
    public void start()
    {
        try
        {
            // The cast holds because Executors.newCachedThreadPool returns a ThreadPoolExecutor.
            // The concrete type is needed to change the maximum pool size and to read pool
            // statistics.
            executor = (ThreadPoolExecutor) Executors
                    .newCachedThreadPool(new NamedThreadFactory(COLLECTOR_THREAD_NAME));

            int maxPoolSize = socketGatewayConfigurationProvider.getMaximumPoolSize();
            int backlog = socketGatewayConfigurationProvider.getBacklog();

            // A configured maximum of 0 means unbounded and becomes Integer.MAX_VALUE, the cached
            // pool's own default. For example, 0 gives 2147483647 and 50 gives 50. A negative
            // value makes ThreadPoolExecutor throw IllegalArgumentException.
            executor.setMaximumPoolSize(maxPoolSize == 0 ? Integer.MAX_VALUE : maxPoolSize);

            // The engine constructor can throw IOException; the catch below wraps it in
            // SpectrumRuntimeException, so start keeps the unchecked lifecycle signature.
            listener = new SocketListenerEngine(gateway, port, backlog);
            listener.setExecutor(executor);
            // The listener runs on a plain thread of its own, outside the pool, and start returns
            // as soon as that thread is launched.
            Thread thread = new Thread(listener);

            thread.start();
            log.info("Started (port=" + port + ")");
        }
        catch (IOException e)
        {
            throw new SpectrumRuntimeException(e);
        }
    }

    @Override
    public void stop()
    {
        // listener is null if start never ran or if the engine constructor threw.
        if (listener != null)
        {
            listener.stop();
        }
        log.info("Stopped");
    }

    @ManagedAttribute(description = "Port number")
    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    @ManagedAttribute(description = "Approximate number of active threads")
    public int getActiveCount()
    {
        return this.executor.getActiveCount();
    }

    @ManagedAttribute(description = "Core number of threads")
    public int getCorePoolSize()
    {
        return this.executor.getCorePoolSize();
    }

    @ManagedAttribute(description = "Thread Keep-Alive in Milliseconds")
    public long getKeepAliveTime()
    {
        return this.executor.getKeepAliveTime(TimeUnit.MILLISECONDS);
    }

    @ManagedAttribute(description = "Largest number of threads that have ever simultaneously been in the pool")
    public int getLargestPoolSize()
    {
        return this.executor.getLargestPoolSize();
    }

    @ManagedAttribute(description = "Maximum allowed number of threads")
    public int getMaximumPoolSize()
    {
        int value = this.executor.getMaximumPoolSize();
        // Maps the unbounded Integer.MAX_VALUE back to 0, so the attribute reports the same
        // convention the configuration uses.
        return value == Integer.MAX_VALUE ? 0 : value;
    }

    @ManagedAttribute(description = "Current number of threads")
    public int getPoolSize()
    {
        return this.executor.getPoolSize();
    }

    @ManagedAttribute(description = "Approximate total number of tasks that have completed execution")
    public long getCompletedTaskCount()
    {
        return this.executor.getCompletedTaskCount();
    }

    @ManagedAttribute(description = "Approximate total number of tasks that have been scheduled for execution")
    public long getTaskCount()
    {
        return this.executor.getTaskCount();
    }

}
