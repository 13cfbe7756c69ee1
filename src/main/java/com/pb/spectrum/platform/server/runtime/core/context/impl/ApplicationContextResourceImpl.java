/*
 * Wraps a Spring application context under a name, so callers can look beans up by name and close
 * the context when the resource is released. The constructor is package-private, so instances come
 * from the manager in this package.
 */
package com.pb.spectrum.platform.server.runtime.core.context.impl;

import com.g1.dcg.platform.context.ContextResource;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Context resource implementation
 */
public class ApplicationContextResourceImpl implements ContextResource {

    private String name;

    private ConfigurableApplicationContext applicationContext;
    
    ApplicationContextResourceImpl(String name, ConfigurableApplicationContext applicationContext) {
        this.name = name;
        this.applicationContext = applicationContext;
    }

    public String getName() {
        return this.name;
    }

    public Object getResource(String name) {
        return applicationContext.getBean(name);
    }

    @Override
    public void close() {
        // A null context makes close a no-op rather than failing.
        if(applicationContext != null) {
            applicationContext.close();
        }
    }
}
