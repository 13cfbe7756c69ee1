/*
 * Contract for building the invoker that serves calls to one remote bean.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;

import java.util.Properties;

public interface MethodInvokerFactory {
    /**
     * In the pooled variant, maxActive limits how many invokers serve calls at once.
     */
    public abstract MethodInvoker create(String instanceId, String product, ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties, int maxActive) throws Exception;
}
