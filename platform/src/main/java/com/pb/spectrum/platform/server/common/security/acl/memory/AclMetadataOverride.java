package com.pb.spectrum.platform.server.common.security.acl.memory;

/**
 * Records that a security identity (a role, or a user when principal) holds overrides on
 * entities of one ACL type. Queried by the property paths id.type, id.sidName and id.principal.
 */
public class AclMetadataOverride {

    private Id id;

    public AclMetadataOverride() {
    }

    public AclMetadataOverride(String type, String sidName, boolean principal) {
        this.id = new Id(type, sidName, principal);
    }

    public Id getId() {
        return id;
    }

    public void setId(Id id) {
        this.id = id;
    }

    public static class Id {
        private String type;
        private String sidName;
        private boolean principal;

        public Id() {
        }

        public Id(String type, String sidName, boolean principal) {
            this.type = type;
            this.sidName = sidName;
            this.principal = principal;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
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
