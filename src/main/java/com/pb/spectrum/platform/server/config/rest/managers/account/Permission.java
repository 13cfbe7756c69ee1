package com.pb.spectrum.platform.server.config.rest.managers.account;

/**
 * A permission question from the UI (entity id or "*", ACL type, permissions such as
 * "READ,!WRITE") and its answer.
 */
public class Permission {

    private String id;
    private String type;
    private String permission;
    private boolean hasPermission;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public boolean isHasPermission() {
        return hasPermission;
    }

    public void setHasPermission(boolean hasPermission) {
        this.hasPermission = hasPermission;
    }
}
