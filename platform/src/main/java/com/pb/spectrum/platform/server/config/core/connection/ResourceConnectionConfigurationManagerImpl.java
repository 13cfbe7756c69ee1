/*
 * Keeps connection types as registrations keyed by a ResourceConnectionType built from each
 * registration's factory class and connection name. Connection definitions sit in a sorted
 * two-level map of type name, then connection name, so every list comes back sorted that way as a
 * fresh list. A definition's type name must equal the connection name of some registration;
 * checkDefinition enforces this on create and update by scanning the registrations. Every public
 * method except the bulk setter is synchronized, and the setter goes through the synchronized
 * register call for each entry.
 */
package com.pb.spectrum.platform.server.config.core.connection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.config.core.connection.impl.DuplicateNameException;

/**
 * The resource connection types and the connections defined for them, kept in memory. Types are
 * those the server's wiring names and those deployed CARs register; a connection belongs to the
 * type whose connection name is its type name and is unique by name within that type.
 */
public class ResourceConnectionConfigurationManagerImpl implements ResourceConnectionConfigurationManager {

    /**
     * Insertion-ordered, so types are reported in registration order; a later registration with an
     * equal key replaces the earlier one.
     */
    private final Map<ResourceConnectionType, ResourceConnectionRegistration> registrations = new LinkedHashMap<>();
    /** Connections by type name, then by connection name. */
    private final Map<String, Map<String, ResourceConnectionDefinition>> definitions = new TreeMap<>();

    /**
     * Registers each built-in entry in list order; a null list throws NullPointerException.
     */
    public void setResourceConnectionRegistrations(List<ResourceConnectionRegistration> builtIn) {
        for (ResourceConnectionRegistration registration : builtIn) {
            registerResourceConnection(registration);
        }
    }

    public synchronized void registerResourceConnection(ResourceConnectionRegistration registration) {
        registrations.put(typeOf(registration), registration);
    }

    public synchronized void unregisterResourceConnection(ResourceConnectionType type) {
        // Definitions already stored under this type are kept.
        registrations.remove(type);
    }

    public synchronized Collection<ResourceConnectionType> getResourceConnectionTypes() {
        return new ArrayList<>(registrations.keySet());
    }

    public synchronized ResourceConnectionRegistration getResourceConnectionRegistration(ResourceConnectionType type) {
        ResourceConnectionRegistration registration = registrations.get(type);
        // An unknown type throws rather than returning null.
        if (registration == null) {
            throw new IllegalArgumentException("Unknown resource connection type: " + type);
        }
        return registration;
    }

    public synchronized List<ResourceConnectionDefinition> listResourceConnectionDefinitions() {
        List<ResourceConnectionDefinition> list = new ArrayList<>();
        // The outer TreeMap walks type names in order and each inner TreeMap walks connection
        // names, so the list is sorted by type, then by name.
        for (Map<String, ResourceConnectionDefinition> ofType : definitions.values()) {
            list.addAll(ofType.values());
        }
        return list;
    }

    public synchronized List<ResourceConnectionDefinition> listResourceConnectionDefinitionsTypeName(String typeName) {
        Map<String, ResourceConnectionDefinition> ofType = definitions.get(typeName);
        // An unknown type name gives an empty list.
        return ofType == null ? new ArrayList<>() : new ArrayList<>(ofType.values());
    }

    public synchronized ResourceConnectionDefinition getResourceConnectionDefinitionByName(String typeName, String connectionName) {
        Map<String, ResourceConnectionDefinition> ofType = definitions.get(typeName);
        return ofType == null ? null : ofType.get(connectionName);
    }

    public synchronized void createConnectionDefinition(ResourceConnectionDefinition definition) throws DuplicateNameException {
        checkDefinition(definition);
        // Uniqueness is per type name, so "db1" can exist under two types at once.
        if (getResourceConnectionDefinitionByName(definition.getTypeName(), definition.getName()) != null) {
            throw new DuplicateNameException("A " + definition.getTypeName() + " connection named " + definition.getName() + " already exists");
        }
        // The inner map is created with the first connection of a type.
        definitions.computeIfAbsent(definition.getTypeName(), t -> new TreeMap<>()).put(definition.getName(), definition);
    }

    public synchronized void updateConnectionDefinition(ResourceConnectionDefinition definition) {
        checkDefinition(definition);
        // Update only replaces an existing connection; since the name is the lookup key, a
        // definition carrying a new name is reported as not found.
        if (getResourceConnectionDefinitionByName(definition.getTypeName(), definition.getName()) == null) {
            throw new IllegalArgumentException("No " + definition.getTypeName() + " connection named " + definition.getName());
        }
        // The inner map exists, because the lookup above found the definition in it.
        definitions.get(definition.getTypeName()).put(definition.getName(), definition);
    }

    public synchronized void deleteConnectionDefinitionTypeName(String connectionName, String typeName) {
        Map<String, ResourceConnectionDefinition> ofType = definitions.get(typeName);
        // An inner map left empty by the removal stays in definitions.
        if (ofType == null || ofType.remove(connectionName) == null) {
            throw new IllegalArgumentException("No " + typeName + " connection named " + connectionName);
        }
    }

    /** The registered type whose connection name is the type name, or null. */
    private ResourceConnectionRegistration getRegistrationByTypeName(String typeName) {
        // Scans in registration order; the first registration with that connection name wins.
        for (ResourceConnectionRegistration registration : registrations.values()) {
            if (registration.getConnectionName().equals(typeName)) {
                return registration;
            }
        }
        return null;
    }

    private void checkDefinition(ResourceConnectionDefinition definition) {
        // The name is checked before the type, so a blank name is rejected even for an unknown
        // type.
        if (definition.getName() == null || definition.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("A connection needs a name");
        }
        if (getRegistrationByTypeName(definition.getTypeName()) == null) {
            throw new IllegalArgumentException("Unknown resource connection type: " + definition.getTypeName());
        }
    }

    private static ResourceConnectionType typeOf(ResourceConnectionRegistration registration) {
        // The key is rebuilt from the registration on each call, so registering and listing use
        // the same factory class and name pair.
        return new ResourceConnectionType(registration.getConnectionFactoryClass(), registration.getConnectionName());
    }
}
