/*
 * Acts as a Spring bean post-processor inside one resource context. After a bean's own
 * initialization callbacks it calls initialize. When the context closes, Spring asks
 * requiresDestruction and, for accepted beans, calls postProcessBeforeDestruction, which calls
 * dispose. All three points share the same remote-annotation check.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.context.ApplicationContext;

import com.g1.dcg.component.Disposable;
import com.g1.dcg.component.Initializable;
import com.g1.dcg.component.remote.RemoteComponent;

/**
 * Lets the beans of a resource context load what they hold when the resource is created
 * (Initializable) and release it when the resource is closed (Disposable). Remote components are
 * left out: their own process initializes and disposes them.
 */
public class ResourceCachePostProcessor implements DestructionAwareBeanPostProcessor {

    private static final Log log = LogFactory.getLog(ResourceCachePostProcessor.class);

    /**
     * Used only to name the resource in error and log messages.
     */
    private final ApplicationContext resourceContext;

    public ResourceCachePostProcessor(ApplicationContext resourceContext) {
        this.resourceContext = resourceContext;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // A failing initialize becomes a BeanInitializationException, which aborts the bean's
        // creation.
        if (bean instanceof Initializable && !isRemote(bean)) {
            try {
                ((Initializable) bean).initialize();
            } catch (Exception e) {
                throw new BeanInitializationException("Error initializing " + beanName + " of resource "
                        + resourceContext.getDisplayName() + ": " + e.getMessage(), e);
            }
        }
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        // Only a RuntimeException from dispose is caught and logged, so it does not leave this
        // method.
        if (bean instanceof Disposable && !isRemote(bean)) {
            try {
                ((Disposable) bean).dispose();
            } catch (RuntimeException e) {
                log.warn("Error disposing " + beanName + " of resource " + resourceContext.getDisplayName(), e);
            }
        }
    }

    @Override
    public boolean requiresDestruction(Object bean) {
        // Spring calls postProcessBeforeDestruction only for beans that get true here, so this
        // test must match the one in that method.
        return bean instanceof Disposable && !isRemote(bean);
    }

    private static boolean isRemote(Object bean) {
        // isAnnotationPresent looks at the bean's runtime class. It sees an annotation on a
        // superclass only if RemoteComponent is declared @Inherited.
        return bean.getClass().isAnnotationPresent(RemoteComponent.class);
    }
}
