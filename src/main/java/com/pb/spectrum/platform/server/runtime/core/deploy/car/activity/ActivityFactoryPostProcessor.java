/*
 * Spring calls postProcessAfterInitialization for each bean the context builds, which adds
 * ActivitySpecification beans to a shared list. As the context closes,
 * postProcessBeforeDestruction takes them out again. The installer can read a copy of that list at
 * any time.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

import com.pb.spectrum.platform.server.runtime.core.processflow.ActivitySpecification;

/**
 * Collects the ActivitySpecification beans of a CAR context as the context creates them, for the
 * activity installer.
 */
public class ActivityFactoryPostProcessor implements DestructionAwareBeanPostProcessor {

    /**
     * Synchronized because bean creation, bean destruction and readers of the list may run on
     * different threads.
     */
    private final List<ActivitySpecification> specifications = Collections.synchronizedList(new ArrayList<ActivitySpecification>());

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof ActivitySpecification) {
            specifications.add((ActivitySpecification) bean);
        }
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        if (bean instanceof ActivitySpecification) {
            // remove matches by equals and drops only the first matching entry.
            specifications.remove(bean);
        }
    }

    /** The specifications of the context's beans, in creation order. */
    public Collection<ActivitySpecification> getActivitySpecifications() {
        // Copying under the list's own lock gives the caller a snapshot it can iterate while the
        // context keeps adding or removing beans.
        synchronized (specifications) {
            return new ArrayList<>(specifications);
        }
    }
}
