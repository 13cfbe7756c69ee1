/*
 * Spring bean post-processor that hooks TypeConverterFactories beans into the conversion runtime
 * manager. It registers each converter factory when such a bean is created and unregisters it when
 * the bean is destroyed. Both sides walk the same getter on the bean.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.converter;

import com.g1.dcg.stage.TypeConverterFactories;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class TypeConverterFactoryPostProcessor implements DestructionAwareBeanPostProcessor {
    private ConversionRuntimeManager conversionRuntimeManager;
    private ClassLoader classLoader;

    public TypeConverterFactoryPostProcessor(ConversionRuntimeManager conversionRuntimeManager,
            ClassLoader classLoader) {
        this.conversionRuntimeManager = conversionRuntimeManager;
        this.classLoader = classLoader;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Beans of any other type pass through unchanged.
        if (!(bean instanceof TypeConverterFactories)) {
            return bean;
        }

        TypeConverterFactories factories = (TypeConverterFactories)bean;

        // This runs before the bean's own init callbacks, so its factories are registered before
        // the bean has finished initialising.
        for (TypeConverterFactory typeConverterFactory : factories.getTypeConverterFactories()) {
            conversionRuntimeManager.register(typeConverterFactory);
        }

        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // There is nothing to do after initialisation; the bean is returned as is, so no wrapper
        // replaces it.
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        if (!(bean instanceof TypeConverterFactories)) {
            return;
        }

        TypeConverterFactories factories = (TypeConverterFactories)bean;

        for (TypeConverterFactory typeConverterFactory : factories.getTypeConverterFactories()) {
            conversionRuntimeManager.unregister(typeConverterFactory);
        }
    }
}
