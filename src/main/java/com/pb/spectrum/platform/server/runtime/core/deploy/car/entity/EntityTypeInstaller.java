/*
 * Registers the entity types carried by a RuntimeCarDeployment with an
 * EntityTypeConfigurationProvider on install, and removes them on uninstall, using the
 * deployment's name as the key both times. The provider comes in through the setter and has to be
 * set before either call. Both directions leave the provider alone when the deployment has no
 * entity type list.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.entity;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityTypeConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers the entity types defined in an application deployment.
 */
public class EntityTypeInstaller implements Installer {
    private static final Log log = LogFactory.getLog(EntityTypeInstaller.class);
    /**
     * Injected by the setter and null until then; a deployment that carries definitions would then
     * fail with a NullPointerException.
     */
    private EntityTypeConfigurationProvider entityTypeConfigurationManager;

    public void setEntityTypeConfigurationManager(EntityTypeConfigurationProvider entityTypeConfigurationManager) {
        this.entityTypeConfigurationManager = entityTypeConfigurationManager;
    }
    
    /* (non-Javadoc)
     * @see com.g1.dcg.server.deploy.Installer#accepts(java.lang.Object)
     */
    @Override
    public boolean accepts(Object o) {
        return (o instanceof RuntimeCarDeployment);
    }

    @Override
    @SystemMethod
    public void install(Object o) throws DeploymentException {
        assert (o instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
        List<EntityType> definitions = deployment.getEntityTypesDefinition();

        // A null list means the deployment defines no entity types; an empty list is still passed
        // on to the provider.
        if (definitions != null) {
            entityTypeConfigurationManager.registerEntityTypes(deployment.getName(), definitions);
        }
    }

    @Override
    @SystemMethod
    public void uninstall(Object o) {
        assert (o instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
        if (deployment.getEntityTypesDefinition() != null) {
            // Unregistering needs only the deployment name, the same key install registered under,
            // so the definitions themselves are not passed again.
            entityTypeConfigurationManager.unregisterEntityTypes(deployment.getName());
        }
    }
}
