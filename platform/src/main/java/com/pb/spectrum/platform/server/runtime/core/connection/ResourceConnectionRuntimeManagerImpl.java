/*
 * Tests a resource connection definition by finding its type's registration, opening a connection
 * from that registration's factory with the definition's properties, and closing it at once. The
 * first testConnection matches the type by name among all types from the configuration manager;
 * the second looks the definition up by type and connection name. Both end in open, which turns
 * every failure into a SpectrumException.
 */
package com.pb.spectrum.platform.server.runtime.core.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimeProvider;

/**
 * Tries a resource connection: opens it through the factory of its type with its property
 * values, and closes it again. Any failure comes back as a SpectrumException whose cause says why.
 */
public class ResourceConnectionRuntimeManagerImpl implements ResourceConnectionRuntimeProvider {

    /**
     * Must be injected through the setter before either testConnection call, since both use it.
     */
    private ResourceConnectionConfigurationManager resourceConnectionConfigurationManager;

    public void setResourceConnectionConfigurationManager(ResourceConnectionConfigurationManager resourceConnectionConfigurationManager) {
        this.resourceConnectionConfigurationManager = resourceConnectionConfigurationManager;
    }

    public void testConnection(ResourceConnectionDefinition definition) throws SpectrumException {
        // Linear scan; the first type whose name equals the definition's type name wins, and no
        // match falls through to the unknown-type exception.
        for (ResourceConnectionType type : resourceConnectionConfigurationManager.getResourceConnectionTypes()) {
            if (type.getName().equals(definition.getTypeName())) {
                open(resourceConnectionConfigurationManager.getResourceConnectionRegistration(type), definition);
                return;
            }
        }
        throw new SpectrumException("Unknown resource connection type: " + definition.getTypeName());
    }

    public void testConnection(ResourceConnectionType type, String connectionName) throws SpectrumException {
        ResourceConnectionDefinition definition = resourceConnectionConfigurationManager.getResourceConnectionDefinitionByName(type.getName(), connectionName);
        if (definition == null) {
            throw new SpectrumException("No " + type.getName() + " connection named " + connectionName);
        }
        open(resourceConnectionConfigurationManager.getResourceConnectionRegistration(type), definition);
    }

    private static void open(ResourceConnectionRegistration registration, ResourceConnectionDefinition definition) throws SpectrumException {
        ResourceConnectionFactory factory = registration.getFactory();
        if (factory == null) {
            throw new SpectrumException("The connection type " + registration.getConnectionName() + " has no factory");
        }
        // Try-with-resources closes the connection as soon as the body ends, and an exception from
        // close is wrapped below like one from opening; a null connection is not closed.
        try (AutoCloseable connection = factory.createConnection(definition.getProperties())) {
            if (connection == null) {
                throw new SpectrumException("No connection could be opened for " + definition.getName());
            }
        } catch (SpectrumException e) {
            // Rethrown as is so the null-connection message is not wrapped a second time by the
            // generic catch below.
            throw e;
        } catch (Exception e) {
            throw new SpectrumException("Connection " + definition.getName() + " failed", e);
        }
    }
}
