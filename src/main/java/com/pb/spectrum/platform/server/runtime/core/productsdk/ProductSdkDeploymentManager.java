/*
 * Holds two lists, entities and managers, and defers all deploy work until start. Before start,
 * the deploy and undeploy methods only add to or remove from the lists. start then starts each
 * manager and offers each entity to every manager whose accepts returns true. After start, each
 * change takes effect at once: a new entity goes to the accepting managers, and a new manager
 * receives every accepting entity already held.
 */
package com.pb.spectrum.platform.server.runtime.core.productsdk;

import com.pb.spectrum.api.productsdk.DeploymentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the core controller of the Platform SDK deployment. Since there are
 * interdependencies between deployed entities and managers, and both can be deployed in any order,
 * a delayed initialization approach is taken. This class keeps track of all deployed entities and
 * managers. When {@link #start()} is called, all registered managers are started and then
 * notified about all registered entities.
 */
public class ProductSdkDeploymentManager {

    private List<Object> sdkEntities = new ArrayList<Object>();

    private List<DeploymentManager> sdkManagers = new ArrayList<DeploymentManager>();

    /**
     * False until start finishes; it switches the public methods from recording only to recording
     * and applying.
     */
    private boolean initialized;

    public void deployEntity(Object entity) {
        sdkEntities.add(entity);

        if (initialized) {
            doDeployEntity(entity);
        }
    }

    public void undeployEntity(Object entity) {
        // Removes only the first equal element, so an entity added twice stays listed once.
        sdkEntities.remove(entity);

        if (initialized) {
            doUndeployEntity(entity);
        }
    }

    public void deployManager(DeploymentManager mgr) {
        sdkManagers.add(mgr);

        if (initialized) {
            for (Object entity : sdkEntities) {
                if (mgr.accepts(entity)) {
                    mgr.deploy(entity);
                }
            }
        }
    }

    public void undeployManager(DeploymentManager mgr) {
        // The manager is dropped from the list before it undeploys its entities, so it receives no
        // later entity changes.
        sdkManagers.remove(mgr);

        if (initialized) {
            for (Object entity : sdkEntities) {
                if (mgr.accepts(entity)) {
                    mgr.undeploy(entity);
                }
            }
        }
    }

    public void start() {
        // start all managers
        for (DeploymentManager mgr : sdkManagers) {
            // Example: with managers M1 and M2, where only M1 accepts entity E, both managers are
            // started first, then only M1.deploy(E) is called.
            mgr.start();
        }

        // now notify about entities
        for (Object entity : sdkEntities) {
            doDeployEntity(entity);
        }

        initialized = true;
    }

    public List<Object> listEntities() {
        // Returns the live list, not a copy, so a caller changing it changes this manager's state.
        return sdkEntities;
    }

    public List<DeploymentManager> listEntityManagers() {
        return sdkManagers;
    }

    private void doUndeployEntity(Object entity) {
        for (DeploymentManager mgr : sdkManagers) {
            if (mgr.accepts(entity)) {
                mgr.undeploy(entity);
            }
        }
    }

    private void doDeployEntity(Object entity) {
        for (DeploymentManager mgr : sdkManagers) {
            if (mgr.accepts(entity)) {
                mgr.deploy(entity);
            }
        }
    }

}
