package com.pb.spectrum.platform.server.runtime.core.type;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeProvider;

import java.util.Set;

/**
 * Extension to runtime provider. This interface adds methods related to locally
 * deploying dynamic complex types.
 * 
 */
public interface TypeRuntimeManager extends TypeRuntimeProvider {

    /**
     * Register the complex type definition.
     * 
     * @param definition
     *            Type definition.
     * @throws TypeRuntimeException
     *             If anything fails during registration.
     */
    void register(TypeDefinition definition) throws TypeRuntimeException;

    /**
     * Register the complex type definition with the provided living server.
     * 
     * @param definition
     *            Type definition.
     * @param server
     *            Living server.
     * @throws TypeRuntimeException
     *             If anything fails during registration.
     */
    void register(TypeDefinition definition, ServerDefinition server) throws TypeRuntimeException;

    /**
     * Unregister the complex type definition.
     * 
     * @param definitionName
     *            Type definition name.
     * @throws TypeRuntimeException
     */
    void unregister(String definitionName) throws TypeRuntimeException;

    /**
     * Unregister the complex type definition for the provided living server.
     * 
     * @param definitionName
     *            Type definition name.
     * @param server
     *            Living server.
     * @throws TypeRuntimeException
     *             If anything fails during registration.
     */
    void unregister(String definitionName, ServerDefinition server) throws TypeRuntimeException;

    /**
     * Unregister all complex type definitions for the provided living server.
     * 
     * @param server
     *            Living server.
     * @throws TypeRuntimeException
     *             If anything fails during registration.
     */
    void unregisterAll(ServerDefinition server) throws TypeRuntimeException;

    /**
     * Return the complex type definition for the provided name.
     * 
     * @param name
     *            Type definition name.
     * @return Type definition if found.
     * @throws TypeRuntimeException
     *             If anything fails during lookup.
     */
    TypeDefinition getTypeDefinition(String name) throws TypeRuntimeException;

    /**
     * Return set of class loaders representing available types.
     * 
     * @return Set of class loaders.
     * @throws TypeRuntimeException
     */
    Set<ClassLoader> getClassLoaders() throws TypeRuntimeException;
}
