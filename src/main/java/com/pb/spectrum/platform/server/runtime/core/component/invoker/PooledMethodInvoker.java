/*
 * Spreads calls to one remote bean over a pool of MethodInvoker instances. The setters run first.
 * initialize then builds a RemoteComponentBean, wraps it in MethodInvokerObjectFactory, gives that
 * to the pool to create invokers from, and hands the pool to the bean metadata. Each invoke
 * borrows an invoker, delegates the call and returns the invoker. The metadata object is shared
 * and changed here: its threadsafe flag may be overridden when it is set, and it receives the
 * pool.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.g1.dcg.component.remote.RemoteComponentException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.core.component.Pool;
import com.pb.spectrum.platform.server.runtime.core.component.PoolConfiguration;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteComponentBean;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteComponentBeanFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.MethodInvokerObjectFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

class PooledMethodInvoker implements MethodInvoker {
    private static final Log log = LogFactory.getLog(PooledMethodInvoker.class);
    /**
     * Full property name is this prefix followed by RemoteBeanMetadata.getName().
     */
    private static final String THREADSAFE_PROPERTY_PREFIX="g1.server.invoker.threadsafe.";

    private PoolConfiguration poolConfiguration;
    private ModuleInfo moduleInfo;
    private RemoteBeanMetadata remoteBeanMetadata;
    private RemoteComponentBeanFactory factory;
    private Properties dynamicProperties;
    
    //Pool of MethodInvoker instances
    private Pool pool;
    
    private String poolName;
    
    void setPoolConfiguration(PoolConfiguration poolConfiguration) {
        this.poolConfiguration = poolConfiguration;
    }

    public void setModuleInfo(ModuleInfo info) {
        this.moduleInfo = info;
    }
    void setRemoteBean(RemoteBeanMetadata rb) {
        this.remoteBeanMetadata = rb;
        // The override is applied immediately, so setRemoteBean must run before initialize. The
        // bean factory call in initialize reads the threadsafe flag to choose shared or
        // per-invoker connections.
        updateRemoteBeanMetadata(remoteBeanMetadata);
    }
    public void setFactory(RemoteComponentBeanFactory factory) {
        this.factory = factory;
    }

    public void setDynamicProperties(Properties props) {
        this.dynamicProperties = props;
    }

    
    /**
     * Also needs setPoolConfiguration, setFactory and setDynamicProperties to have run first. Only
     * remoteBeanMetadata and moduleInfo are checked here.
     */
    public void initialize() throws Exception {
        if (remoteBeanMetadata == null) throw new IllegalStateException("remoteBean field must not be null");
        if (moduleInfo == null) throw new IllegalStateException("moduleInfo field must not be null");
        // Creating the object factory creates the RemoteComponentBean now, so every invoker this
        // pool makes comes from that one bean and follows its connection policy.
        PoolableObjectFactory<MethodInvoker> pof = getObjectFactory();
        pool = new Pool();
        pool.setName(poolConfiguration.getName());
        pool.setMaxActive(poolConfiguration.getMaxActive());
        poolName = poolConfiguration.getName();
        GenericObjectPool objectPool = pool.getGenericObjectPool();
        // With WHEN_EXHAUSTED_BLOCK, a borrow made when the active limit is reached waits for a
        // return instead of failing. For example, with a limit of 4, a fifth concurrent invoke
        // waits until one of the four returns its invoker.
        objectPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        objectPool.setFactory(pof);
        pool.setGenericObjectPool(objectPool);
        // Hands the pool to the shared metadata object.
        remoteBeanMetadata.setPool(pool);
    }

    public Object invoke(Method method, Object[] parms) throws Exception {
        if (pool == null) throw new IllegalStateException("PooledMethodInvoker has not been initialized");
        // The monitor, named per pool, times only the wait for an invoker, so time spent on an
        // exhausted pool is measured apart from call time.
        Monitor borrowMonitor = MonitorFactory.start("RemoteComponent.borrow."+poolName);
        MethodInvoker invoker;
        try {
            invoker = (MethodInvoker) pool.borrowObject();
        } finally {
            borrowMonitor.stop();
        }
        try {
            return invoker.invoke(method, parms);
        } finally {
            // Returned in finally so the invoker goes back to the pool even when the call throws.
            // Without this, each failure would keep one active slot taken.
            pool.returnObject(invoker);
        }
    }

    /**
     * Does nothing if initialize never ran.
     */
    public void close() throws Exception {
        if (pool != null) {
            pool.close();
        }
    }

    private PoolableObjectFactory<MethodInvoker> getObjectFactory() throws IOException, RemoteComponentException {
        RemoteComponentBean remoteComponentBean = factory.create(moduleInfo, remoteBeanMetadata, dynamicProperties);
        return new MethodInvokerObjectFactory(remoteComponentBean);
    }

    /**
     * If the system property g1.server.invoker.threadsafe.<RemoteBeanName> is set, its value overrides the
     * threadsafe flag of a threadsafe remote bean. Overrides for non-threadsafe beans are logged and ignored.
     */
    private void updateRemoteBeanMetadata(RemoteBeanMetadata rbm) {
        // Example: for a threadsafe bean with this property set to false, the flag becomes false
        // and the factory later builds a per-invoker-connection bean. Any value other than a
        // case-insensitive true also gives false, and true leaves the flag as it was.
        String threadsafeProp = System.getProperty(THREADSAFE_PROPERTY_PREFIX + rbm.getName());
        if (rbm.isThreadsafe() && threadsafeProp != null) {
            rbm.setThreadsafe(Boolean.parseBoolean(threadsafeProp));
        }
        else if (!rbm.isThreadsafe() && threadsafeProp != null) {
            log.error("Attempt to change threadsafe model of a non-threadsafe remote component ["+rbm.getName()+"].  Ignoring override.");
        }
    }
}
