/*
 * Builds a fully initialized PooledMethodInvoker for one remote bean on every create call, so each
 * call gets its own pool and its own RemoteComponentBean.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.PoolConfiguration;
import com.pb.spectrum.platform.server.runtime.core.component.PoolConfigurationIdentifier;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteComponentBeanFactory;

import java.util.Properties;

public class PooledMethodInvokerFactory implements MethodInvokerFactory {
    private RemoteComponentBeanFactory componentFactory;

    public void setComponentFactory(RemoteComponentBeanFactory componentFactory) {
        this.componentFactory = componentFactory;
    }

    public MethodInvoker create(String instanceId, String product, ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties, int maxActive) throws Exception {
        PooledMethodInvoker methodInvoker = new PooledMethodInvoker();
        // The pool is identified by product, the metadata's module and instanceId. maxActive caps
        // how many invokers the pool lends out at once.
        PoolConfigurationIdentifier poolId = new PoolConfigurationIdentifier(product, remoteBeanMetadata.getModule(), instanceId);
        PoolConfiguration poolConfiguration = new PoolConfiguration(poolId, maxActive);
        methodInvoker.setPoolConfiguration(poolConfiguration);
        methodInvoker.setDynamicProperties(dynamicProperties);
        methodInvoker.setModuleInfo(moduleInfo);
        methodInvoker.setFactory(componentFactory);
        // Kept just before initialize because it may override the metadata's threadsafe flag,
        // which initialize reads when it creates the bean. componentFactory must already be set or
        // initialize fails.
        methodInvoker.setRemoteBean(remoteBeanMetadata);
        // Any exception from initialize, such as one for missing module info, propagates to the
        // caller and the partly built invoker is not returned.
        methodInvoker.initialize();
        return methodInvoker;
    }

}
