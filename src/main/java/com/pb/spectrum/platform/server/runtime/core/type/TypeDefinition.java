/*
 * Holds one data type's registration: its name, Java class, optional XML adapter class, a map of
 * options and a tree of nested types. After construction only the name and the child list can be
 * replaced. The getters return the held map and collection themselves, so changes made through
 * them change this definition.
 */
package com.pb.spectrum.platform.server.runtime.core.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * A registered data type: its name, Java class, optional XML adapter for web services, its
 * conversion options and the types nested in it.
 */
public class TypeDefinition {

    private String name;
    private Class<?> typeClass;
    private Class<XmlAdapter> xmlAdapterClass;
    private Map<String, Serializable> options = new HashMap<>();
    private Collection<TypeDefinition> childDefinitions = new ArrayList<>();

    public TypeDefinition() {
    }

    public TypeDefinition(String name, Class<?> typeClass, Class<XmlAdapter> xmlAdapterClass, Map<String, Serializable> options) {
        this.name = name;
        this.typeClass = typeClass;
        this.xmlAdapterClass = xmlAdapterClass;
        // The given map is kept as passed, so a null here leaves getOptions null, unlike the empty
        // map of the no-argument constructor.
        this.options = options;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<?> getTypeClass() {
        return typeClass;
    }

    public Class<XmlAdapter> getXmlAdapterClass() {
        return xmlAdapterClass;
    }

    public Map<String, Serializable> getOptions() {
        return options;
    }

    public Collection<TypeDefinition> getChildDefinitions() {
        return childDefinitions;
    }

    public void setChildDefinitions(Collection<TypeDefinition> childDefinitions) {
        // Null becomes an empty list, so code walking the children never meets null.
        this.childDefinitions = childDefinitions != null ? childDefinitions : new ArrayList<TypeDefinition>();
    }

    @Override
    public String toString() {
        return name + " (" + (typeClass != null ? typeClass.getName() : "?") + ")";
    }
}
