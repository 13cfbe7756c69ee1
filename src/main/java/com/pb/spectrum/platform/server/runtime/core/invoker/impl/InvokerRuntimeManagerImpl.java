/*
 * Passes every invocation to the injected BeanRegistry, taking the bean name and the method from
 * the Spring Integration message headers beanName and method. setBeanRegistry must be called
 * before invoke.
 */
package com.pb.spectrum.platform.server.runtime.core.invoker.impl;

import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;
import com.pb.spectrum.platform.server.runtime.core.invoker.InvokerRuntimeManager;

import org.springframework.integration.annotation.Header;

public class InvokerRuntimeManagerImpl implements InvokerRuntimeManager
{
    private BeanRegistry beanRegistry;
    
    public void setBeanRegistry(BeanRegistry registry)
    {
        beanRegistry = registry;
    }
    
    @Override
    public Object invoke(@Header("beanName")String id, @Header("method") String method, 
            Object ... args) throws NoSuchMethodException, IllegalAccessException
    {
        return beanRegistry.invoke(id, method, args);
    }
}
