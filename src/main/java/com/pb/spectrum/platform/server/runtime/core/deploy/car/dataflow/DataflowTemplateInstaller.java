/*
 * Registers each dataflow template a CAR deployment declares with the dataflow configuration
 * provider, paired with the agent runtime identifier from the platform runtime manager, and
 * unregisters it on uninstall. Both setters must be called before install or uninstall. Install
 * first gives every template a module.dir variable replacement holding the module path, then wraps
 * the template in a configuration. Uninstall builds the same kind of configuration from the spec
 * and identifier and hands it to unregister.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.dataflow;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateSpecification;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers dataflow templates under the agent runtime identifier of the platform runtime manager.
 */
public class DataflowTemplateInstaller implements Installer {
    /**
     * Key of the one variable replacement set on every template; its value is the deployment's
     * module path.
     */
    private static final String MODULE_PATH_PROPERTY = "module.dir";

    private DataflowConfigurationProvider dataflowConfigurationProvider;
    private PlatformRuntimeManager platformRuntimeManager;

    public void setDataflowConfigurationProvider(DataflowConfigurationProvider dataflowConfigurationProvider) {
        this.dataflowConfigurationProvider = dataflowConfigurationProvider;
    }

    public void setPlatformRuntimeManager(PlatformRuntimeManager platformRuntimeManager) {
        this.platformRuntimeManager = platformRuntimeManager;
    }

    @Override
    public boolean accepts(Object object) {
        return object instanceof RuntimeCarDeployment;
    }

    @SystemMethod
    @Override
    public void install(Object object) throws DeploymentException {
        assert (object instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) object;
        Collection<DataflowTemplateSpecification> templateSpecs = deployment.getDataflowTemplateSpecifications();
        // A deployment with no template collection installs nothing; an empty collection does the
        // same through the loop.
        if (templateSpecs == null) {
            return;
        }

        // One map instance is built once and given to every spec of this deployment.
        Map<String, String> vars = new HashMap<String, String>();
        vars.put(MODULE_PATH_PROPERTY, deployment.getModuleInfo().getModulePath());

        for (DataflowTemplateSpecification spec : templateSpecs) {
            try {
                // The replacements are set on the spec before it is wrapped and registered.
                spec.setVariableReplacements(vars);
                DataflowTemplateConfiguration dataflowTemplateConfiguration = new DataflowTemplateConfiguration(spec,
                        platformRuntimeManager.getAgentRuntimeIdentifier());
                dataflowConfigurationProvider.register(dataflowTemplateConfiguration);
            } catch (DataflowConfigurationException e) {
                // The first configuration failure stops the loop, so later templates are not
                // registered; exceptions of other types propagate as they are.
                throw new DeploymentException(e);
            }
        }
    }

    @Override
    public void uninstall(Object object) throws DeploymentException {
        assert (object instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) object;
        Collection<DataflowTemplateSpecification> templateSpecs = deployment.getDataflowTemplateSpecifications();
        if (templateSpecs == null) {
            return;
        }

        for (DataflowTemplateSpecification spec : templateSpecs) {
            try {
                DataflowTemplateConfiguration dataflowTemplateConfiguration = new DataflowTemplateConfiguration(spec,
                        platformRuntimeManager.getAgentRuntimeIdentifier());
                dataflowConfigurationProvider.unregister(dataflowTemplateConfiguration);
            } catch (DataflowConfigurationException e) {
                // Unlike the connection installer's uninstall, a failure here ends the remaining
                // removals and is reported as a DeploymentException.
                throw new DeploymentException(e);
            }
        }
    }

}
