/*
 * Records deployed CARs by URL text in deployment order. deploy gets a CarDeployment from the
 * factory, starts its context, installs it into every installer that accepts it and records it
 * only when all of them succeed. undeploy drops the record, uninstalls from the accepting
 * installers in reverse order and stops the context. start deploys the deploy directory's .car
 * files sorted by name, logging and skipping failures, and stop undeploys everything in reverse
 * deployment order. deploy, undeploy and deploymentUrls share the map under the object's monitor.
 */
package com.pb.spectrum.platform.server.common.deploy.car;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.g1.dcg.server.deploy.registry.ModuleInfo;

/**
 * Deploys CARs through the factory and hands each to the installers that accept it; start()
 * deploys every .car archive of the deploy directory, stop() undeploys them in reverse.
 */
public class CarDeployer {

    private static final Log log = LogFactory.getLog(CarDeployer.class);

    private CarDeploymentFactory carDeploymentFactory;
    /**
     * List order is install order; uninstall walks it backwards.
     */
    private List<Installer> installers = new ArrayList<>();
    private ModuleInfo moduleInfo;
    private String deployDirectory;
    /**
     * Keyed by url.toString(); the LinkedHashMap keeps the deployment order that stop reverses.
     */
    private final Map<String, CarDeployment> deployments = new LinkedHashMap<>();

    public void setCarDeploymentFactory(CarDeploymentFactory carDeploymentFactory) {
        this.carDeploymentFactory = carDeploymentFactory;
    }

    public void setInstallers(List<Installer> installers) {
        this.installers = installers;
    }

    public void setModuleInfo(ModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }

    /** Folder whose .car files are the CAR archives deployed at start. */
    public void setDeployDirectory(String deployDirectory) {
        this.deployDirectory = deployDirectory;
    }

    public void start() {
        // With no directory set, start deploys nothing.
        if (deployDirectory == null) {
            return;
        }
        // listFiles returns null when the path is missing, is not a directory or cannot be read.
        File[] cars = new File(deployDirectory).listFiles(f -> f.isFile() && f.getName().endsWith(".car"));
        if (cars == null) {
            log.warn("CAR deploy directory not found: " + deployDirectory);
            return;
        }
        // Sorting by path makes the deployment order stable: a.car before b.car.
        Arrays.sort(cars);
        for (File car : cars) {
            try {
                deploy(car.toURI().toURL());
            } catch (DeploymentException | MalformedURLException | RuntimeException e) {
                // A failing CAR is logged and skipped, so the remaining ones still deploy.
                log.error("Unable to deploy CAR " + car + ": " + e.getMessage(), e);
            }
        }
    }

    public void stop() {
        // A copy, because undeploy removes entries from the map during the loop.
        List<String> urls = new ArrayList<>(deploymentUrls());
        Collections.reverse(urls);
        for (String url : urls) {
            try {
                undeploy(new URL(url));
            } catch (DeploymentException | MalformedURLException e) {
                log.error("Unable to undeploy CAR " + url + ": " + e.getMessage(), e);
            }
        }
    }

    public synchronized List<String> deploymentUrls() {
        return new ArrayList<>(deployments.keySet());
    }

    /** Deploys and installs the CAR at url; on failure whatever was done is undone. */
    public synchronized CarDeployment deploy(URL url) throws DeploymentException {
        // Duplicates are rejected before any work; one archive reached through two different URL
        // texts counts as two CARs.
        if (deployments.containsKey(url.toString())) {
            throw new DeploymentException("CAR already deployed: " + url);
        }
        CarDeployment deployment = carDeploymentFactory.createDeployment(url, moduleInfo);
        deployment.deploy();
        // Only the installers that completed go here, so a failure rolls back just those.
        List<Installer> done = new ArrayList<>();
        try {
            for (Installer installer : installers) {
                if (installer.accepts(deployment)) {
                    installer.install(deployment);
                    done.add(installer);
                }
            }
        } catch (DeploymentException | RuntimeException e) {
            // The installed ones are removed in reverse order, then the context is stopped; the
            // failed deployment is never recorded.
            uninstall(deployment, done);
            deployment.undeploy();
            // Runtime failures are wrapped so callers see only DeploymentException.
            throw e instanceof DeploymentException ? (DeploymentException) e : new DeploymentException(e);
        }
        deployments.put(url.toString(), deployment);
        log.info("Deployed CAR " + deployment.getName() + " from " + url);
        return deployment;
    }

    /** Uninstalls and undeploys the CAR deployed from url, if any. */
    public synchronized void undeploy(URL url) throws DeploymentException {
        CarDeployment deployment = deployments.remove(url.toString());
        if (deployment == null) {
            return;
        }
        // The installers to undo are found again through accepts at undeploy time rather than
        // remembered from install.
        List<Installer> accepting = new ArrayList<>();
        for (Installer installer : installers) {
            if (installer.accepts(deployment)) {
                accepting.add(installer);
            }
        }
        // uninstall logs each installer's failure and goes on, so the context is still undeployed.
        uninstall(deployment, accepting);
        deployment.undeploy();
        log.info("Undeployed CAR " + deployment.getName());
    }

    private static void uninstall(CarDeployment deployment, List<Installer> installed) {
        // Reverse order: installers A then B are uninstalled B first.
        for (int i = installed.size() - 1; i >= 0; i--) {
            try {
                installed.get(i).uninstall(deployment);
            } catch (DeploymentException | RuntimeException e) {
                log.error("Error uninstalling " + deployment.getUrl() + " from " + installed.get(i), e);
            }
        }
    }
}
