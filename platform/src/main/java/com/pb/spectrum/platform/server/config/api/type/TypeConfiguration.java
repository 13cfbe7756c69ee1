/*
 * Describes a data type by its name, class name and XML adapter class name. It can hold child
 * types of the same shape, forming a tree, and because it is serializable the whole tree travels
 * with it.
 */
package com.pb.spectrum.platform.server.config.api.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A stored data type: its name, class, XML adapter class and child types.
 */
public class TypeConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String typeClassname;
    private String xmlAdapterClassname;
    /**
     * Starts empty. The getter returns this list itself and the setter stores the given list as
     * is, so setting null makes the getter return null.
     */
    private List<TypeConfiguration> childTypeConfigurations = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeClassname() {
        return typeClassname;
    }

    public void setTypeClassname(String typeClassname) {
        this.typeClassname = typeClassname;
    }

    public String getXmlAdapterClassname() {
        return xmlAdapterClassname;
    }

    public void setXmlAdapterClassname(String xmlAdapterClassname) {
        this.xmlAdapterClassname = xmlAdapterClassname;
    }

    public List<TypeConfiguration> getChildTypeConfigurations() {
        return childTypeConfigurations;
    }

    public void setChildTypeConfigurations(List<TypeConfiguration> childTypeConfigurations) {
        this.childTypeConfigurations = childTypeConfigurations;
    }
}
