package com.pb.spectrum.platform.server.common.deploy.car;

import java.net.URL;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;

/**
 * Creates the deployment of one CAR archive.
 */
public interface CarDeploymentFactory {

    CarDeployment createDeployment(URL url, ModuleInfo moduleInfo) throws DeploymentException;
}
