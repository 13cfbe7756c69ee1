/*
 * Registers the stages declared by a RuntimeCarDeployment with the StageRuntimeManager on install
 * and unregisters them by name on uninstall. Each specification is turned into a StageRegistration
 * by DeployedStageRegistrationFactory, whose configuration defers building the stage itself. Both
 * collaborators are injected through setters and have to be set before install.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageSpecification;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StageInstaller implements Installer {
	private static final Log log = LogFactory.getLog(StageInstaller.class);
	private StageRuntimeManager stageRuntimeManager;
    private DeployedStageRegistrationFactory deployedStageRegistrationFactory;

	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}

    public void setDeployedStageRegistrationFactory(DeployedStageRegistrationFactory deployedStageRegistrationFactory) {
        this.deployedStageRegistrationFactory = deployedStageRegistrationFactory;
    }

    public boolean accepts(Object o) {
		return o instanceof RuntimeCarDeployment;
	}

	@SystemMethod
    public void install(Object o) throws DeploymentException {
		assert (o instanceof RuntimeCarDeployment);
		RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
		Collection<DeployedStageSpecification> stageSpecs = deployment.getStageSpecifications();
        // A StageRuntimeException from any registration ends the loop and is rethrown as
        // DeploymentException; stages registered before it remain registered.
        try {
    		// A null collection means the deployment declares no stages.
    		if (stageSpecs != null) {
    		    for (DeployedStageSpecification spec: stageSpecs) {
    				log.trace("Installing: "+spec.getMetadata().getName());
    		        StageRegistration stageRegistration = this.deployedStageRegistrationFactory.createStageRegistration(spec);
    		        // The registration carries only metadata and a lazy configuration, so no stage
    		        // instance is created by this call here.
    		        stageRuntimeManager.register(stageRegistration, false);
    				log.trace("Installed:  "+spec.getMetadata().getName());
    			}
    		}
        }
        catch (StageRuntimeException e) {
            throw new DeploymentException(e);
        }
    }

	@SystemMethod
    public void uninstall(Object o) {
		assert (o instanceof RuntimeCarDeployment);
		RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
		Collection<DeployedStageSpecification> stageSpecs = deployment.getStageSpecifications();

		if (stageSpecs != null) {
			// The loop variable uses the StageSpecification supertype because only the metadata
			// name is read.
			for (StageSpecification spec: stageSpecs) {
				log.trace("Uninstalling: "+spec.getMetadata().getName());

				// We don't need to create a stage here, just the stagename, so no need to go through the factory
				stageRuntimeManager.unregister(spec.getMetadata().getName());
				log.trace("Uninstalled:  "+spec.getMetadata().getName());
		    }
		}
    }


}
