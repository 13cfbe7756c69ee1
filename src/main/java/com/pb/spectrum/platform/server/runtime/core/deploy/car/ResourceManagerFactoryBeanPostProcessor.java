/*
 * Hooks into bean destruction in the Spring context it is registered with: requiresDestruction
 * picks out ResourceManager beans, and for those postProcessBeforeDestruction calls close. The two
 * initialization callbacks hand every bean back unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.component.resource.ResourceManager;

/**
 * Closes the resource managers a product context holds as beans when the context closes, so
 * their resources (child contexts, remote component processes) are released with it.
 */
public class ResourceManagerFactoryBeanPostProcessor implements DestructionAwareBeanPostProcessor {

    private static final Log log = LogFactory.getLog(ResourceManagerFactoryBeanPostProcessor.class);

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        if (bean instanceof ResourceManager) {
            // A failing close is logged and swallowed, so the context goes on destroying its
            // remaining beans instead of stopping at this one.
            try {
                ((ResourceManager) bean).close();
            } catch (ResourceException | RuntimeException e) {
                log.warn("Error closing resource manager " + beanName, e);
            }
        }
    }

    @Override
    public boolean requiresDestruction(Object bean) {
        // Spring asks this for each bean, and returning false keeps every other bean off this
        // processor's destruction path.
        return bean instanceof ResourceManager;
    }
}
