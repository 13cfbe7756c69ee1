package com.g1.dcg.managers.access;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ACL entity types that share a group (the part of the type name before the first '.'),
 * each with the mask of the permissions it supports.
 */
public class AclEntityTypeGroup {

    private String name;
    private EntityTypePermissions entityTypePermissions = new EntityTypePermissions();

    public AclEntityTypeGroup() {
    }

    public AclEntityTypeGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EntityTypePermissions getEntityTypePermissions() {
        return entityTypePermissions;
    }

    public void setEntityTypePermissions(EntityTypePermissions entityTypePermissions) {
        this.entityTypePermissions = entityTypePermissions;
    }

    public static class EntityTypePermissions {
        private Map<String, Integer> types = new LinkedHashMap<String, Integer>();

        public void addType(String type, Integer mask) {
            types.put(type, mask);
        }

        public Map<String, Integer> getTypes() {
            return types;
        }

        public void setTypes(Map<String, Integer> types) {
            this.types = types;
        }
    }
}
