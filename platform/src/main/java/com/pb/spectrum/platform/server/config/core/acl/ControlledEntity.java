/*
 * A mutable bean pairing an access-control type name with an entity identifier; the ACL manager's
 * getEntities builds one for each distinct object name found in override entries.
 */
package com.pb.spectrum.platform.server.config.core.acl;

/**
 * An entity under access control: its ACL type and identifier.
 */
public class ControlledEntity {

    private String type;
    private String id;

    public ControlledEntity() {
    }

    public ControlledEntity(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
