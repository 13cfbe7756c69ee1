/*
 * Spring bean post-processor that checks each bean as it is initialized and destroyed. A bean
 * implementing FileServer whose class carries @StreamServer is registered with
 * FileServerRuntimeManager under the annotation's name after initialization and unregistered under
 * that name before destruction; other beans pass through untouched.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;

/**
 * Registers the FileServer beans of a CAR that carry {@code @StreamServer} with the file server
 * runtime while the CAR is deployed.
 */
public class FileServerPostProcessor implements DestructionAwareBeanPostProcessor {

    private final FileServerConfigurationProvider fileServerConfigurationProvider;

    public FileServerPostProcessor(FileServerConfigurationProvider fileServerConfigurationProvider) {
        this.fileServerConfigurationProvider = fileServerConfigurationProvider;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Nothing happens before initialization, so registration only sees fully initialized
        // beans.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Read from the bean's runtime class only, so an annotation on an interface it implements
        // is not found.
        StreamServer streamServer = bean.getClass().getAnnotation(StreamServer.class);
        if (streamServer != null && bean instanceof FileServer) {
            FileServerRuntimeManager.register(streamServer.name(), (FileServer) bean);
        }
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        StreamServer streamServer = bean.getClass().getAnnotation(StreamServer.class);
        if (streamServer != null && bean instanceof FileServer) {
            // Same name as at registration, so the two callbacks address the same entry.
            FileServerRuntimeManager.unregister(streamServer.name());
        }
    }
}
