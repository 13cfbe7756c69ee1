package com.pb.spectrum.platform.server.runtime.core.type.impl;

import java.util.HashMap;
import java.util.Map;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;

/**
 * A registered type and the servers (by id) that provide it; the type goes when the last one
 * does.
 */
class TypeDefinitionRegistration {

    private TypeDefinition typeDefinition;
    private final Map<String, ServerDefinition> servers = new HashMap<>();

    TypeDefinition getTypeDefinition() {
        return typeDefinition;
    }

    void setTypeDefinition(TypeDefinition typeDefinition) {
        this.typeDefinition = typeDefinition;
    }

    Map<String, ServerDefinition> getServers() {
        return servers;
    }
}
