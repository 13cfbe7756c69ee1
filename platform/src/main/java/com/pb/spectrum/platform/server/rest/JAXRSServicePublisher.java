/*
 * As a Spring SmartLifecycle bean, starts one CXF JAX-RS server at the configured address serving
 * the listed services plus every context bean carrying the configured annotation, with the given
 * providers, and destroys it on stop. No server is made when there are no service beans; isRunning
 * tells whether one exists.
 */
package com.pb.spectrum.platform.server.rest;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.SmartLifecycle;

/**
 * Serves at one address every bean of the context that carries the given annotation, plus the
 * services named in the XML, once all beans are initialized.
 */
public class JAXRSServicePublisher implements ApplicationContextAware, SmartLifecycle {

    private ApplicationContext applicationContext;
    private String address;
    private Class<? extends Annotation> annotation;
    private List<Object> services = new ArrayList<Object>();
    private List<Object> providers = new ArrayList<Object>();
    private Server server;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAnnotation(Class<? extends Annotation> annotation) {
        this.annotation = annotation;
    }

    public void setServices(List<Object> services) {
        this.services = services;
    }

    public void setProviders(List<Object> providers) {
        this.providers = providers;
    }

    public void start() {
        // Copies the list so adding annotated beans leaves the configured services unchanged;
        // listed services come first.
        List<Object> beans = new ArrayList<Object>(services);
        if (annotation != null) {
            beans.addAll(applicationContext.getBeansWithAnnotation(annotation).values());
        }
        // With no beans no server is created, and isRunning stays false.
        if (beans.isEmpty()) {
            return;
        }
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setAddress(address);
        factory.setServiceBeans(beans);
        factory.setProviders(providers);
        server = factory.create();
    }

    public void stop() {
        if (server != null) {
            server.destroy();
            // Nulled so isRunning turns false and a later start builds a fresh server.
            server = null;
        }
    }

    public boolean isRunning() {
        return server != null;
    }
}
