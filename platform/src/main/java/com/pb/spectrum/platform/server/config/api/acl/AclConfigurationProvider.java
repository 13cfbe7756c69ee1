package com.pb.spectrum.platform.server.config.api.acl;

/** The stored access control lists. */
public interface AclConfigurationProvider {
    /** Gives the current user full rights on the named object of the ACL type. */
    void createAce(String type, String objectName);

    /** Registers a secured type with the permission mask it supports; overridable types can have per-object rights. */
    void registerType(String type, int mask, boolean overridable);

    /** Sets the default rights of a user or role (sid) on a type. */
    void setSidDefaults(String sid, boolean principal, String type, int mask);
}
