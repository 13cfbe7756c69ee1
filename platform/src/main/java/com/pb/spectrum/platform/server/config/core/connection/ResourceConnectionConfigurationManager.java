/*
 * Declares the operations on resource connection types and on the connections defined for them:
 * looking up types and their registrations, listing connections overall or by type name, and
 * creating, updating and deleting connections identified by a type name plus a connection name. It
 * extends the provider interface, so implementations serve that contract as well.
 */
package com.pb.spectrum.platform.server.config.core.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.config.core.connection.impl.DuplicateNameException;
import com.pb.spectrum.platform.server.config.core.connection.impl.ReadOnlyResourceConnectionException;

import java.util.Collection;
import java.util.List;

/**
 * The resource connection types deployed archives declare, and the connections users define
 * for them (named within their type).
 */
public interface ResourceConnectionConfigurationManager extends ResourceConnectionConfigurationProvider {

    Collection<ResourceConnectionType> getResourceConnectionTypes();

    ResourceConnectionRegistration getResourceConnectionRegistration(ResourceConnectionType type);

    List<ResourceConnectionDefinition> listResourceConnectionDefinitions();

    /**
     * Takes a type name, the same key the by-name lookup and the delete use.
     */
    List<ResourceConnectionDefinition> listResourceConnectionDefinitionsTypeName(String typeName);

    /** The connection, or null. */
    ResourceConnectionDefinition getResourceConnectionDefinitionByName(String typeName, String connectionName);

    /**
     * DuplicateNameException marks a name already taken within the type.
     */
    void createConnectionDefinition(ResourceConnectionDefinition definition) throws DuplicateNameException;

    void updateConnectionDefinition(ResourceConnectionDefinition definition) throws DuplicateNameException;

    /** Deletes a user-defined connection; one an archive brought is read-only. */
    void deleteConnectionDefinitionTypeName(String connectionName, String typeName) throws ReadOnlyResourceConnectionException;
}
