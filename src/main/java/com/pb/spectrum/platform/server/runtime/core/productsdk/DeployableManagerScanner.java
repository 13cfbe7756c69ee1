/*
 * Finds beans in a bean factory whose type carries the DeployableManager annotation and registers
 * or unregisters each with the ProductSdkDeploymentManager given through the setter. scanDeploy
 * and scanUndeploy share findObjects, so both see the same set of annotated beans. Every such bean
 * must implement DeploymentManager.
 */
package com.pb.spectrum.platform.server.runtime.core.productsdk;

import com.pb.spectrum.api.productsdk.DeployableManager;
import com.pb.spectrum.api.productsdk.DeploymentManager;
import com.pb.spectrum.platform.server.common.deploy.car.AppContextScanner;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.ListableBeanFactory;

/**
 * {@link AppContextScanner} implementation for finding
 * {@link DeploymentManager}s. Those are discovered using the {@link DeployableManager} annotation.
 */
public class DeployableManagerScanner implements AppContextScanner {

    private ProductSdkDeploymentManager deploymentManager;

    public void setDeploymentManager(ProductSdkDeploymentManager deploymentManager) {
        this.deploymentManager = deploymentManager;
    }

    public void scanDeploy(ListableBeanFactory beanFactory) {
        for (Object entity : findObjects(beanFactory)) {
            // The check runs bean by bean in map order, so when a later bean fails it, the
            // exception stops the loop while managers handled earlier stay deployed.
            if (entity instanceof DeploymentManager) {
                deploymentManager.deployManager((DeploymentManager) entity);
            } else {
                throw new IllegalArgumentException(
                        "Attempt to deploy object with @DeployableManager that doesn't implement DeploymentManager interface: "
                                + entity.getClass());
            }
        }
    }

    public void scanUndeploy(ListableBeanFactory beanFactory) {
        for (Object entity : findObjects(beanFactory)) {
            if (entity instanceof DeploymentManager) {
                deploymentManager.undeployManager((DeploymentManager) entity);
            } else {
                throw new IllegalArgumentException(
                        "Attempt to undeploy object with @DeployableManager that doesn't implement DeploymentManager interface: "
                                + entity.getClass());
            }
        }
    }

    private Collection<Object> findObjects(ListableBeanFactory beanFactory) {
        // Returns a map from bean name to bean instance; only the instances are used.
        Map<String, Object> entities = beanFactory.getBeansWithAnnotation(DeployableManager.class);

        // be safe and don't return null
        if (entities == null) {
            // With an empty map the scan loops run zero times and deploy or undeploy nothing.
            entities = Collections.emptyMap();
        }

        return entities.values();
    }

}
