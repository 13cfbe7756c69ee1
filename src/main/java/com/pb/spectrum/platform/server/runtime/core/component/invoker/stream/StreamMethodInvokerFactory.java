/*
 * Implements MethodInvokerFactory without building anything: create() ignores every argument, so
 * callers always receive null and must not rely on this factory for an invoker. A
 * StreamMethodInvoker is created instead through RemoteComponentConnection.createMethodInvoker().
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerFactory;

import java.util.Properties;

/**
 * Factory for method invokers of remote components
 */
public class StreamMethodInvokerFactory implements MethodInvokerFactory {

    /**
     * Creates no method invoker; always returns null.
     * 
     * @param instanceId The id for this service
     * @param product The product name
     * @param moduleInfo The module info
     * @param remoteBeanMetadata The remote bean info
     * @param dynamicProperties The dynamic properties
     * @param maxActive The max active beans
     * @return null
     */
    @Override
    public MethodInvoker create(String instanceId, String product, ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties, int maxActive) {
        return null;
    }

}
