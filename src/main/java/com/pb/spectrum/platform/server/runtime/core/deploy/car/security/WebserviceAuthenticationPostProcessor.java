/*
 * Hooks into the Spring bean lifecycle so that every bean implementing
 * WebserviceAuthenticationConfiguration is registered with a WebAuthenticationManager after it is
 * initialized and unregistered just before it is destroyed. Other beans pass through untouched,
 * and the same bean instance is always returned, never a replacement. The manager is supplied
 * through the constructor or the setter and has to be present before the container creates
 * configuration beans.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.security;

import com.g1.dcg.server.security.web.WebAuthenticationManager;
import com.pb.spectrum.api.security.WebserviceAuthenticationConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * post processor to register web service authentication configurations
 *
 */
public class WebserviceAuthenticationPostProcessor implements DestructionAwareBeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(WebserviceAuthenticationPostProcessor.class);
    /**
     * Both the constructor and the setter write this field; with the no-argument constructor it
     * stays null until the setter is called.
     */
    private WebAuthenticationManager webserviceAuthenticationManager;

    public WebserviceAuthenticationPostProcessor() {
    }

    public WebserviceAuthenticationPostProcessor(WebAuthenticationManager mgr) {
        this.setWebServiceAuthenticationManager(mgr);
    }

    public void setWebServiceAuthenticationManager(WebAuthenticationManager mgr) {
        this.webserviceAuthenticationManager = mgr;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessBeforeInitialization(java.lang.Object, java.lang.String)
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Registration waits for the after-initialization callback, when the bean's properties and
        // init methods have already run.
        return bean;
    }


    /* (non-Javadoc)
     * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessAfterInitialization(java.lang.Object, java.lang.String)
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Only configuration beans are registered; every bean, registered or not, is handed back
        // unchanged so the container keeps using it.
        if (bean instanceof WebserviceAuthenticationConfiguration) {
            this.register((WebserviceAuthenticationConfiguration)bean);
        }

        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
         // This uses the same instanceof test as registration, so unregistration is requested for
         // the same kind of bean that was registered.
         if (bean instanceof WebserviceAuthenticationConfiguration) {
             this.unregister((WebserviceAuthenticationConfiguration)bean);
         }
    }

    private void unregister(WebserviceAuthenticationConfiguration config) {
        logger.debug("Unregistering WebserviceAuthenticationConfiguration");
        this.webserviceAuthenticationManager.unregister(config);
    }


    private void register(WebserviceAuthenticationConfiguration config) {
        logger.debug("Registering WebserviceAuthenticationConfiguration");
        this.webserviceAuthenticationManager.register(config);
    }
}
