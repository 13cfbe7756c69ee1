package com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A node of the graph the web client draws: its key, name and entity type; isGroup when it
 * contains other nodes, group the key of the node that contains it.
 */
public class GoVertex extends GoElement {

    private String id;
    private String name;
    private String type;
    private boolean isGroup;
    private String group;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("isGroup")
    public boolean isGroup() {
        return isGroup;
    }

    @JsonProperty("isGroup")
    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    @JsonProperty("group")
    public String getGroup() {
        return group;
    }

    @JsonProperty("group")
    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GoVertex && Objects.equals(id, ((GoVertex) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "GoVertex{" + id + ", " + name + "}";
    }
}
