/*
 * Spring calls these hooks for each bean the context builds and destroys. After initialization, a
 * bean that is a MetadataPersisterProvider is registered with the platform metadata configuration
 * under its bean name. Before destruction it is unregistered under that same name. Beans pass
 * through unchanged, and with no provider set both hooks do nothing.
 */
package com.pb.spectrum.platform.server.config.core.metadata;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

import com.pb.spectrum.api.metadata.MetadataPersisterProvider;
import com.pb.spectrum.platform.server.config.api.metadata.PlatformMetadataConfigurationProvider;

/**
 * Registers the metadata persister beans of a product context with the platform metadata
 * configuration while the context lives.
 */
public class MetadataPersisterAnnotationPostProcessor implements DestructionAwareBeanPostProcessor {

    private PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider;

    public void setPlatformMetadataConfigurationProvider(PlatformMetadataConfigurationProvider provider) {
        this.platformMetadataConfigurationProvider = provider;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // No work before initialization; the bean is returned as is so the chain goes on.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof MetadataPersisterProvider && platformMetadataConfigurationProvider != null) {
            platformMetadataConfigurationProvider.registerMetadataPersister(beanName, (MetadataPersisterProvider) bean);
        }
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        if (bean instanceof MetadataPersisterProvider && platformMetadataConfigurationProvider != null) {
            platformMetadataConfigurationProvider.unregisterMetadataPersister(beanName);
        }
    }
}
