/*
 * Holds one complex type declaration as a mutable bean, kept in the list of DefaultComplexTypes.
 * Child specifications are the same class, so a declaration forms a tree of any depth.
 */
package com.g1.dcg.stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declares one complex type: its name, Java class, web-service adapter and child types.
 */
public class TypeSpecification {

    private String name;
    private String typeClassName;
    private String webServiceAdapterClassName;
    private Map<String, String> options = new HashMap<String, String>();
    /**
     * Options and children start as empty mutable collections, so callers can add to them without
     * a setter. The setters replace the collection outright and may store null.
     */
    private List<TypeSpecification> childSpecifications = new ArrayList<TypeSpecification>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeClassName() {
        return typeClassName;
    }

    public void setTypeClassName(String typeClassName) {
        this.typeClassName = typeClassName;
    }

    public String getWebServiceAdapterClassName() {
        return webServiceAdapterClassName;
    }

    public void setWebServiceAdapterClassName(String webServiceAdapterClassName) {
        this.webServiceAdapterClassName = webServiceAdapterClassName;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this specification.
     */
    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public List<TypeSpecification> getChildSpecifications() {
        return childSpecifications;
    }

    public void setChildSpecifications(List<TypeSpecification> childSpecifications) {
        this.childSpecifications = childSpecifications;
    }
}
