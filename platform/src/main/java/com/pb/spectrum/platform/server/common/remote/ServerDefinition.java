package com.pb.spectrum.platform.server.common.remote;

import java.io.Serializable;
import java.util.Objects;

/**
 * A platform server (the local one or a remote one) by id and name.
 */
public class ServerDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public ServerDefinition() {
    }

    public ServerDefinition(String id, String name) {
        this.id = id;
        this.name = name;
    }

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

    /** True for a remote server, false for this one. */
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerDefinition && Objects.equals(id, ((ServerDefinition) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return name + " [" + id + "]";
    }
}
