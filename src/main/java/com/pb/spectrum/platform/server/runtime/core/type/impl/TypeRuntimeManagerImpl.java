/*
 * Holds the server's in-memory registry of complex type definitions: a name-to-registration map, a
 * reverse class-to-name map, a hierarchy of definitions, and a cached set of the class loaders
 * those classes came from. Each registration records the servers that hold the type, and the type
 * is dropped and its persisted configuration deleted only when the last of those servers
 * unregisters it. As a Spring SmartLifecycle bean it starts on its own, scans the types class
 * loader for type XML files and passes each one to the registration handler. Register, unregister
 * and the lookups that read the hierarchy are synchronized on this instance, so they do not
 * interleave.
 */
package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.type.TypeConfiguration;
import com.pb.spectrum.platform.server.config.api.type.TypeConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRegistrationHandler;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Implementation of the type runtime manager interface. The runtime manager is
 * responsible for locally handling the type definitions that are provided for
 * the server.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=TypeRuntimeManager", description = "Type Runtime Manager")
public class TypeRuntimeManagerImpl implements TypeRuntimeManager, SmartLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(TypeRuntimeManager.class);

    // Collection of complex type registrations
    private Map<String, TypeDefinitionRegistration> typeRegistrations = Collections
            .synchronizedMap(new HashMap<String, TypeDefinitionRegistration>());

    // Map of the class to type name definitions
    private Map<Class, String> typeClasses = Collections.synchronizedMap(new HashMap<Class, String>());

    // Collection of complex type definitions
    private TypeHierarchy typeDefinitions = new TypeHierarchy();

    // Set of all registered type class loaders
    private Set<ClassLoader> classLoaderSet;

    // Local server configuration provider
    private LocalServerProvider localServerConfigProvider;

    // Persistence provider
    private TypeConfigurationProvider typeConfigProvider;

    // ClassLoader responsible for loading all type classses
    private ClassLoader typesClassLoader;

    // Made a bean and manages all existing type registration.
    private TypeRegistrationHandler typeRegistrationHandler;

    /**
     * Set true only by a completed start and false by stop; it is what isRunning reports.
     */
    private boolean started;

    /**
     * Sets the local server configuration provider.
     * 
     * @param configProvider
     *            Configuration provider.
     */
    public void setLocalServerConfigurationProvider(LocalServerProvider configProvider) {
        this.localServerConfigProvider = configProvider;
    }

    /**
     * Sets the type configuration provider.
     * 
     * @param configProvider
     *            configProvider.
     */
    public void setTypeConfigurationProvider(TypeConfigurationProvider configProvider) {
        this.typeConfigProvider = configProvider;
    }

    /**
     * @param typesClassLoader
     *            the typesClassLoader to set
     */
    public void setTypesClassLoader(ClassLoader typesClassLoader) {
        this.typesClassLoader = typesClassLoader;
    }

    public void setTypeRegistrationHandler(TypeRegistrationHandler typeRegistrationHandler) {
        this.typeRegistrationHandler = typeRegistrationHandler;
    }

    /**
     * Synchronized so start cannot interleave with register or unregister calls. If a resource
     * fails to load, the exception propagates, started stays false, and the types from earlier
     * resources stay registered.
     */
    @SystemMethod
    @Override
    public synchronized void start() {
        // Find all resources in the classpath matching the pattern
        try {
            // The classpath*: prefix makes the resolver return matches from every jar and
            // directory this loader can see, not only the first match.
            ResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(
                    this.typesClassLoader);
            Resource[] resources = patternResolver.getResources("classpath*:spring/spectrum-types-*.xml");
            // Register each resource as a registered definition.
            for (Resource resource : resources) {
                // The returned context is not kept here.
                typeRegistrationHandler.registerResource(resource, this.typesClassLoader);
            }
            started = true;
            logger.info("Started");
        } catch (IOException e) {
            // Wrapped so the unchecked exception can leave start(), which declares no checked
            // exceptions.
            throw new SpectrumRuntimeException(e);
        }
    }

    /**
     * Only clears the running flag; registrations, persisted configurations and the loader set
     * stay as they are.
     */
    @Override
    public void stop() {
        started = false;
    }

    @Override
    public boolean isRunning() {
        return started;
    }

    @Override
    public int getPhase() {
        // A high phase means Spring starts this bean after beans in lower phases and stops it
        // before them.
        return Integer.MAX_VALUE - 10;
    }

    @Override
    public boolean isAutoStartup() {
        // Lets the context call start() on refresh, with no explicit call needed.
        return true;
    }

    @Override
    public void stop(Runnable callback) {
        // Stopping is synchronous, so the callback runs at once; Spring's shutdown waits for it.
        stop();
        callback.run();
    }

    /**
     * Unlike getTypeDefinition, an unknown name is reported by throwing instead of returning null.
     */
    @Override
    public Class getTypeClass(String typeName) throws TypeConverterException {
        TypeDefinition typeDefinition = getTypeDefinition(typeName);
        if (typeDefinition == null) {
            throw new TypeConverterException("Unable to find type definition for type name: " + typeName);
        }
        return typeDefinition.getTypeClass();
    }

    @Override
    public String getTypeName(Class typeClass) throws TypeConverterException {
        // Returns null for a class never registered; if two names were registered with the same
        // class, the later name is the one stored.
        return typeClasses.get(typeClass);
    }

    @Override
    public String getDefaultPattern(String typeName) {
        // Null is returned when the type is unknown, has no options, or has no "pattern" key; a
        // non-String value under that key fails the cast.
        String pattern = null;
        TypeDefinition typeDefinition = getTypeDefinition(typeName);
        if (typeDefinition != null && typeDefinition.getOptions() != null
                && typeDefinition.getOptions().containsKey("pattern")) {
            pattern = (String) typeDefinition.getOptions().get("pattern");
        }
        return pattern;
    }

    @Override
    public synchronized TypeDefinition getTypeDefinition(String name) {
        logger.trace("Requesting type definition: {}", name);
        TypeDefinition def = typeDefinitions.get(name);
        if (def == null) {
            logger.debug("Type not found: {}", name);
        }
        return def;
    }

    /**
     * Built lazily when nothing has been registered yet. The set is unmodifiable and is replaced,
     * not changed, on every rebuild, so a caller keeps an unchanging snapshot.
     */
    @Override
    public synchronized Set<ClassLoader> getClassLoaders() throws TypeRuntimeException {
        if (classLoaderSet == null) {
            createClassLoaderSet();
        }
        return classLoaderSet;
    }

    @ManagedAttribute(description = "A list of registered complex types")
    public synchronized Collection<TypeDefinition> getTypeDefinitions() {
        return typeDefinitions.getTypeDefinitions();
    }

    @Override
    public void register(TypeDefinition definition) throws TypeRuntimeException {
        logger.info("Registering type: {}", definition.getName());
        // Registers the type for this server, as known to the local server provider.
        register(definition, localServerConfigProvider.getLocalServer());
    }

    @Override
    public synchronized void register(TypeDefinition definition, ServerDefinition server)
            throws TypeRuntimeException {
        // Assertions run only when enabled, so a null argument otherwise fails later, at the first
        // dereference.
        assert definition != null;
        assert server != null;

        logger.debug("Registering complex type: {} {}", definition.getName(), definition.getClass().getName());

        // If the type is not currently registered, create the registration and
        // add to the local collections.
        TypeDefinitionRegistration registration = typeRegistrations.get(definition.getName());
        // Only the first registration of a name stores the definition, updates both maps and the
        // hierarchy, and persists it; a later call with the same name keeps the stored definition
        // and only adds the server. Example: if servers A and B both register "Address", there is
        // one registration holding two servers, persisted once.
        if (registration == null) {
            registration = new TypeDefinitionRegistration();
            registration.setTypeDefinition(definition);
            typeRegistrations.put(definition.getName(), registration);
            typeClasses.put(definition.getTypeClass(), definition.getName());
            typeDefinitions.add(definition);
            // Persist the definition and recreate the class loaders for this type.
            createClassLoaderSet();
            typeConfigProvider.register(convert(definition));
        }
        // Add the server to the current type registration.
        registration.getServers().put(server.getId(), server);
    }

    @Override
    public void unregister(String definitionName) throws TypeRuntimeException {
        // Unregisters the type on behalf of the local server.
        unregister(definitionName, localServerConfigProvider.getLocalServer());
    }

    @Override
    public synchronized void unregister(String definitionName, ServerDefinition server)
            throws TypeRuntimeException {

        logger.debug("Unregistering complex type: {}", definitionName);
        // Get the current definition registration
        TypeDefinitionRegistration registration = typeRegistrations.get(definitionName);
        // An unknown name is ignored and the loader set is left as it is.
        if (registration != null) {
            // remove the server
            registration.getServers().remove(server.getId());
            // If this was the last reference, remove from collection and delete
            // the persisted configuration.
            if (registration.getServers().size() == 0) {
                typeRegistrations.remove(definitionName);
                typeDefinitions.remove(definitionName);
                typeConfigProvider.unregister(definitionName);
                typeClasses.remove(registration.getTypeDefinition().getTypeClass());
            }
            // Recreate the class loaders.
            createClassLoaderSet();
        }
    }

    @Override
    public synchronized void unregisterAll(ServerDefinition server) throws TypeRuntimeException {
        // Get a copy of the current registrations
        Map<String, TypeDefinitionRegistration> localTypeRegistrations = new HashMap<String, TypeDefinitionRegistration>(
                typeRegistrations);
        // Unregister each.
        for (String typeName : localTypeRegistrations.keySet()) {
            unregister(typeName, server);
        }
    }

    /**
     * Create the class loader set based on the current type registrations.
     */
    private void createClassLoaderSet() {
        // Rebuilt from the full hierarchy every time, so the set always matches the current
        // registrations.
        Set<ClassLoader> classLoaders = getClassLoaders(getTypeDefinitions());
        classLoaderSet = Collections.unmodifiableSet(classLoaders);
    }

    /**
     * Convience method for creating class loader set.
     * 
     * @param typeDefinitions
     *            Collection of type definitions.
     * @return Set of class loaders used in all provided definitions.
     */
    private Set<ClassLoader> getClassLoaders(Collection<TypeDefinition> typeDefinitions) {
        // Covers definitions that have no child collection, which ends the recursion.
        if (typeDefinitions == null) {
            return Collections.emptySet();
        }
        Set<ClassLoader> loaders = new HashSet<ClassLoader>();
        for (TypeDefinition definition : typeDefinitions) {
            ClassLoader loader = definition.getTypeClass().getClassLoader();
            // Classes loaded by the bootstrap loader report null here, so they add no loader to
            // the set.
            if (loader != null) {
                loaders.add(definition.getTypeClass().getClassLoader());
            }
            // The recursion into children makes the set include the loaders of nested type classes
            // as well.
            loaders.addAll(getClassLoaders(definition.getChildDefinitions()));
        }
        return loaders;
    }

    /**
     * Converts the type to a persistency typeconfiguration.
     * 
     * @param definition The type.
     * @return The typeconfiguration for persisting.
     */
    private TypeConfiguration convert(TypeDefinition definition) {
        // Only class names are persisted, not Class objects; the options map is not copied.
        TypeConfiguration typeConfiguration = new TypeConfiguration();
        typeConfiguration.setName(definition.getName());
        typeConfiguration.setTypeClassname(definition.getTypeClass().getName());
        // The XML adapter is optional, so its class name stays unset when there is none.
        if (definition.getXmlAdapterClass() != null) {
            typeConfiguration.setXmlAdapterClassname(definition.getXmlAdapterClass().getName());
        }
        List<TypeConfiguration> children = new ArrayList<TypeConfiguration>();
        // Children are converted recursively, so the persisted configuration mirrors the whole
        // type tree.
        for (TypeDefinition child : definition.getChildDefinitions()) {
            children.add(convert(child));
        }
        typeConfiguration.setChildTypeConfigurations(children);
        return typeConfiguration;
    }
}
