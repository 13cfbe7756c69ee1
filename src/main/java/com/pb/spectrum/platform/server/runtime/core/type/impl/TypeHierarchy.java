package com.pb.spectrum.platform.server.runtime.core.type.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;

/**
 * The registered top-level types; a lookup by name also finds the types nested in them.
 */
class TypeHierarchy {

    private final Map<String, TypeDefinition> topLevel = new LinkedHashMap<>();

    void add(TypeDefinition definition) {
        topLevel.put(definition.getName(), definition);
    }

    void remove(String name) {
        topLevel.remove(name);
    }

    /** The type of that name, top-level or nested, or null. */
    TypeDefinition get(String name) {
        TypeDefinition definition = topLevel.get(name);
        return definition != null ? definition : find(topLevel.values(), name);
    }

    /** The top-level types. */
    Collection<TypeDefinition> getTypeDefinitions() {
        return new ArrayList<>(topLevel.values());
    }

    private static TypeDefinition find(Collection<TypeDefinition> definitions, String name) {
        if (definitions == null) {
            return null;
        }
        for (TypeDefinition definition : definitions) {
            if (name.equals(definition.getName())) {
                return definition;
            }
            TypeDefinition child = find(definition.getChildDefinitions(), name);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
