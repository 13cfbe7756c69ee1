/*
 * Names a role or user that holds ACL overrides, with equality on both name and type so overrides
 * work in sets and as map keys.
 */
package com.pb.spectrum.platform.server.config.rest.managers.account.webui;

/**
 * A role or user that holds ACL overrides.
 */
public class WebEntityOverride {

    public enum WebOverrideType {
        Role, User
    }

    private String name;
    private WebOverrideType type;

    public WebEntityOverride() {
    }

    public WebEntityOverride(String name, WebOverrideType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public WebOverrideType getType() {
        return type;
    }

    public void setType(WebOverrideType type) {
        this.type = type;
    }

    /**
     * True only for a User; a Role or a null type gives false.
     */
    public boolean isPrincipal() {
        return type == WebOverrideType.User;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WebEntityOverride)) {
            return false;
        }
        WebEntityOverride other = (WebEntityOverride) o;
        // Enum constants compare by identity, and a null name equals only another null name.
        return type == other.type && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals by hashing both fields, with a null part counting as 0.
        return 31 * (name == null ? 0 : name.hashCode()) + (type == null ? 0 : type.hashCode());
    }
}
