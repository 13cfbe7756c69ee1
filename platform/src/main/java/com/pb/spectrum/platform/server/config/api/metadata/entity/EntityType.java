package com.pb.spectrum.platform.server.config.api.metadata.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A kind of metadata entity: its name, the graph label of its vertices, the vertex properties
 * holding its id and display name, whether it can be browsed, the kinds nested in it, and the
 * names of all kinds it nests in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityType {

    private String name;
    private String labelName;
    private String fieldIdName;
    private String fieldLabelName;
    private boolean browseable;
    private List<EntityType> children;
    private List<String> allParents;

    public EntityType() {
    }

    /** A deep copy. */
    public EntityType(EntityType other) {
        this.name = other.name;
        this.labelName = other.labelName;
        this.fieldIdName = other.fieldIdName;
        this.fieldLabelName = other.fieldLabelName;
        this.browseable = other.browseable;
        this.allParents = other.allParents == null ? null : new ArrayList<String>(other.allParents);
        if (other.children != null) {
            this.children = new ArrayList<EntityType>();
            for (EntityType child : other.children) {
                this.children.add(new EntityType(child));
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public String getFieldIdName() {
        return fieldIdName;
    }

    public void setFieldIdName(String fieldIdName) {
        this.fieldIdName = fieldIdName;
    }

    public String getFieldLabelName() {
        return fieldLabelName;
    }

    public void setFieldLabelName(String fieldLabelName) {
        this.fieldLabelName = fieldLabelName;
    }

    public boolean isBrowseable() {
        return browseable;
    }

    public void setBrowseable(boolean browseable) {
        this.browseable = browseable;
    }

    public List<EntityType> getChildren() {
        return children;
    }

    public void setChildren(List<EntityType> children) {
        this.children = children;
    }

    public List<String> getAllParents() {
        return allParents;
    }

    public void setAllParents(List<String> allParents) {
        this.allParents = allParents;
    }

    /** Whether a kind of that name is nested in this one, at any depth. */
    public boolean hasChild(String childName) {
        if (children != null) {
            for (EntityType child : children) {
                if (Objects.equals(child.getName(), childName) || child.hasChild(childName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityType && Objects.equals(name, ((EntityType) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
