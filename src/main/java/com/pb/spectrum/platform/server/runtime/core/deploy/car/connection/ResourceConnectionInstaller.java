/*
 * Turns the connection definitions in a CAR deployment's metadata into resource connection
 * registrations on the configuration provider, and removes them on uninstall. For each definition,
 * install copies the name, factory class, description, security type and config properties into a
 * registration. It then creates the factory through the deployment's own class loader and
 * registers the result. The provider setter must be called before install or uninstall, since both
 * use it. Uninstall identifies each connection only by its factory class name and connection name.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.connection;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.connection.DescriptionMetadata;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.connection.metadata.ResourceConnectionConfigProperty;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.connection.metadata.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.connection.metadata.ResourceConnectionMetadata;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceConnectionInstaller implements Installer {
    private static final Log log = LogFactory.getLog(ResourceConnectionInstaller.class);

    private ResourceConnectionConfigurationProvider resourceConnectionConfigurationManager;

    public void setResourceConnectionConfigurationManager(ResourceConnectionConfigurationProvider resourceConnectionConfigurationManager) {
        this.resourceConnectionConfigurationManager = resourceConnectionConfigurationManager;
    }

    @Override
    public boolean accepts(Object object) {
        // Only runtime CAR deployments are accepted; any other object is refused.
        return object instanceof RuntimeCarDeployment;
    }

    @SystemMethod
    @Override
    public void install(Object object) throws DeploymentException {
        // The assert runs only when assertions are enabled; otherwise a wrong type fails at the
        // cast with ClassCastException.
        assert (object instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) object;
        ResourceConnectionMetadata metadata = deployment.getResourceConnectionMetadata();
        // A deployment without connection metadata registers nothing.
        if (metadata == null) {
            return;
        }

        try {
			for (ResourceConnectionDefinition def : metadata.getResourceConnectionDefinition()) {
			    ResourceConnectionRegistration registration = new ResourceConnectionRegistration();

			    registration.setConnectionName(def.getConnectionName());

			    registration.setConnectionFactoryClass(def.getConnectionFactoryClass());

			    registration.setDescription(new DescriptionMetadata(def.getDescription()));

			    // The deployment's name is recorded on the registration, so it carries which CAR
			    // declared the connection.
			    registration.setCarConnectionName(deployment.getName());

			    registration.setSecurityType(def.getSecurityType());

			    // instantiate the ResourceConnection factory and add it to the registration
			    ClassLoader ccl = deployment.getClassLoader();

			    // Loading through the deployment's class loader lets the factory class come from
			    // the CAR itself; passing true runs its static initialisers now, so their failures
			    // surface here and end the install.
			    Class<?> cl = Class.forName(def.getConnectionFactoryClass(), true, ccl);
			    // getConstructor finds only a public no-argument constructor; without one,
			    // NoSuchMethodException ends the install as a DeploymentException.
			    Constructor<?> constructor = cl.getConstructor();
			    // A class that does not implement ResourceConnectionFactory fails this cast, which
			    // is wrapped the same way below.
			    ResourceConnectionFactory factory = (ResourceConnectionFactory) constructor.newInstance();

			    // add it to the registration
			    registration.setFactory(factory);

			    // get config properties, if any, and add them to the registration
			    List<PropertyMetadata> properties = new ArrayList<PropertyMetadata>();

			    // getConfigProperty never returns null, so a definition without config-property
			    // elements yields an empty list.
			    for (ResourceConnectionConfigProperty property : def.getConfigProperty()) {
			        properties.add(new PropertyMetadata(property.getConfigPropertyName(),
			                property.getConfigPropertyType(),
			                property.getConfigPropertyValue(),
			                property.getDescription()));
			    }

			    registration.setProperties(properties);

			    // register the connection
			    resourceConnectionConfigurationManager.registerResourceConnection(registration);
			}
		} catch (Exception e) {
			// Any exception, checked or not, is logged and rethrown wrapped, which stops the loop
			// so later definitions are not registered.
			log.error(e);
			throw new DeploymentException(e);
		} 

    }

    @SystemMethod
    @Override
    public void uninstall(Object object) {
        assert (object instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) object;
        ResourceConnectionMetadata metadata = deployment.getResourceConnectionMetadata();
        if (metadata == null) {
            return;
        }

			// Each definition is unregistered inside its own try, so one failure is logged and the
			// rest are still removed; uninstall itself never throws.
			for (ResourceConnectionDefinition def : metadata.getResourceConnectionDefinition()) {
			    try {
					// The factory class name and the connection name together identify the
					// connection to remove; no class is loaded here.
					ResourceConnectionType type = new ResourceConnectionType(def.getConnectionFactoryClass(),
							def.getConnectionName());
					
					// unregister the connection
					resourceConnectionConfigurationManager.unregisterResourceConnection(type);
				} catch (Exception e) {
					// log and swallow any exceptions
					log.error(e);
				}
			}

    }
}
