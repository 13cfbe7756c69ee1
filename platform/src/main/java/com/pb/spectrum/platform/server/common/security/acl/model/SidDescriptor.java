/*
 * Describes a security identity for the ACL model. A nested Id holds the name and the principal
 * flag, and a read-only flag sits beside it. Every field has a no-argument constructor and a
 * setter, so an instance can be created empty and filled property by property.
 */
package com.pb.spectrum.platform.server.common.security.acl.model;

/**
 * A security identity (a role, or a user when principal) and whether it may be changed.
 */
public class SidDescriptor {

    /**
     * Null when built with the no-argument constructor, until setId is called.
     */
    private Id id;
    private boolean readOnly;

    public SidDescriptor() {
    }

    public SidDescriptor(String sidName, boolean principal, boolean readOnly) {
        this.id = new Id(sidName, principal);
        this.readOnly = readOnly;
    }

    public Id getId() {
        return id;
    }

    public void setId(Id id) {
        this.id = id;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Holds the name and principal pair; it defines no equals or hashCode, so two Id objects
     * compare by reference.
     */
    public static class Id {
        private String sidName;
        private boolean principal;

        public Id() {
        }

        public Id(String sidName, boolean principal) {
            this.sidName = sidName;
            this.principal = principal;
        }

        public String getSidName() {
            return sidName;
        }

        public void setSidName(String sidName) {
            this.sidName = sidName;
        }

        public boolean isPrincipal() {
            return principal;
        }

        public void setPrincipal(boolean principal) {
            this.principal = principal;
        }
    }
}
