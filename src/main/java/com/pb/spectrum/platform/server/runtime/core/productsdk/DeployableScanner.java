/*
 * Collects beans annotated with Deployable from a bean factory and passes each to the
 * ProductSdkDeploymentManager, which decides when and by which managers they are deployed. Unlike
 * the manager scanner, no type check is made: any annotated bean is accepted as an entity.
 */
package com.pb.spectrum.platform.server.runtime.core.productsdk;

import com.pb.spectrum.platform.server.common.deploy.car.AppContextScanner;
import com.pb.spectrum.productsdk.api.Deployable;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.ListableBeanFactory;

/**
 * {@link AppContextScanner} implementation for finding
 * {@link com.pb.spectrum.productsdk.api.Deployable}s. Those are discovered using the
 * {@link Deployable} annotation.
 */
public class DeployableScanner implements AppContextScanner {

    private ProductSdkDeploymentManager deploymentManager;

    public void setDeploymentManager(ProductSdkDeploymentManager deploymentManager) {
        this.deploymentManager = deploymentManager;
    }

    public void scanDeploy(ListableBeanFactory beanFactory) {
        for (Object entity : findObjects(beanFactory)) {
            // Before the deployment manager is started this only records the entity; afterwards
            // the entity is deployed at once.
            deploymentManager.deployEntity(entity);
        }
    }

    public void scanUndeploy(ListableBeanFactory beanFactory) {
        for (Object entity : findObjects(beanFactory)) {
            deploymentManager.undeployEntity(entity);
        }
    }

    private Collection<Object> findObjects(ListableBeanFactory beanFactory) {
        Map<String, Object> entities = beanFactory.getBeansWithAnnotation(Deployable.class);

        // be safe and don't return null
        if (entities == null) {
            // A null result is treated as no annotated beans.
            entities = Collections.emptyMap();
        }

        return entities.values();
    }

}
