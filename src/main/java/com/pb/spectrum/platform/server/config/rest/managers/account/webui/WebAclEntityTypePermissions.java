/*
 * Converts role permissions between integer bit masks, keyed by dotted entity type names, and a
 * web form made of named groups. Each group holds per-type rows that map VIEW, MODIFY, CREATE,
 * DELETE and EXECUTE to "true", "false" or "". The main constructor builds that form from the
 * allowed and granted masks, and the static getPermissions(WebAclEntityTypePermissions) turns an
 * edited form back into masks. Group and Permission are the nested JSON beans. The object also
 * acts as a securable of type Platform.Role, identified by its name.
 */
package com.pb.spectrum.platform.server.config.rest.managers.account.webui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pb.spectrum.api.security.Securable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WebAclEntityTypePermissions extends Securable {
    private String name;
    boolean readOnly;
    private List<String> userNames;
    private List<Group> groups;

    /**
     * Holds one bit per editable action; masks are tested with AND and built with OR over these
     * values, so each action must keep a distinct power of two.
     */
    private static final Map<String, Integer> FIELDS;
    /**
     * Bit 16 stays out of FIELDS, so it never gets a cell of its own; createRow reads it as
     * granting every action the type allows.
     */
    private static final Integer ADMIN;

    static {
        FIELDS = new HashMap<>();
        FIELDS.put("VIEW", 1);
        FIELDS.put("MODIFY", 2);
        FIELDS.put("CREATE", 4);
        FIELDS.put("DELETE", 8);
        FIELDS.put("EXECUTE", 32);
        ADMIN = 16;
    }

    public WebAclEntityTypePermissions() {
    }

    /**
     * all holds the actions each type allows and defaults holds the ones granted. A type missing
     * from defaults gets 0, so each of its allowed actions shows "false". Keys are split at the
     * first dot into a group name and a permission name.
     */
    public WebAclEntityTypePermissions(String name, final Map<String, Integer> all, final Map<String, Integer> defaults, boolean readOnly, List<String> users) {
        this.name = name;
        this.readOnly = readOnly;
        this.userNames = users;
        Map<String, Map<String, String>> permissionMap = new HashMap<>();
        for (String entry : all.keySet()) {
            Integer value = 0;
            if (defaults.containsKey(entry))
                value = defaults.get(entry);
            Map<String, String> row = createRow(value, all.get(entry));
            permissionMap.put(entry, row);
        }
        Map<String, Group> groupMap = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> type : permissionMap.entrySet()) {
            // A key with no dot becomes both the group name and the permission name, since indexOf
            // gives -1 and substring(0) keeps the whole key.
            String groupName = type.getKey().split("[.]")[0];
            Group group = groupMap.get(groupName);
            if (group == null) {
                group = new Group(groupName, new ArrayList<Permission>());
                groupMap.put(groupName, group);
            }
            group.addPermissions(type.getKey().substring(type.getKey().indexOf('.') + 1), type.getValue());
        }
        // Groups come out in HashMap order, not sorted.
        this.groups = new ArrayList<>(groupMap.values());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public void setUserNames(List<String> userNames) {
        this.userNames = userNames;
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * Copies the list, so later changes to the caller's list don't reach this object; a null
     * argument throws NullPointerException.
     */
    public void setGroups(List<Group> groupPermissions) {
        this.groups = new ArrayList<>(groupPermissions);
    }

    @JsonProperty("roleAssigned")
    public boolean getRoleAssigned() {
        return userNames.size() > 0;
    }

    /**
     * Reverses the constructor: it rebuilds "group.permission" keys with their masks and leaves
     * out rows whose cells are all empty or missing. Bit 16 is not restored, so a row shown all
     * "true" comes back as the OR of its individual action bits.
     */
    public static Map<String, Integer> getPermissions(WebAclEntityTypePermissions webPermissions) {
        Map<String, Integer> permissionMap = new HashMap<>();
        for (WebAclEntityTypePermissions.Group group : webPermissions.getGroups()) {
            for (WebAclEntityTypePermissions.Permission entry : group.getPermissions()) {
                Integer mask = getMask(entry.getPermissions());
                if (mask != Integer.MAX_VALUE)
                    permissionMap.put(group.getName() + "." + entry.name, mask);
            }
        }
        return permissionMap;
    }

    /**
     * Marks each action whose bit is set in def with "true" and every other action with "". For
     * def 5, VIEW and CREATE are "true" and the rest are "".
     */
    public static Map<String, String> getPermissions(Integer def) {
        Map<String, String> row = new HashMap<>();
        for (Map.Entry<String, Integer> field : FIELDS.entrySet()) {
            if ((def & field.getValue()) == field.getValue())
                row.put(field.getKey(), "true");
            else
                row.put(field.getKey(), "");
        }
        return row;
    }

    /**
     * Lists only the actions allowed by def, each set to "true" or "false" according to current.
     * For def 3 and current 2, VIEW is "false" and MODIFY is "true".
     */
    public static Map<String, String> getPermissions(Integer def, Integer current) {
        Map<String, String> row = new HashMap<>();
        for (Map.Entry<String, Integer> field : FIELDS.entrySet()) {
            if ((def & field.getValue()) == field.getValue()) {
                if ((current & field.getValue()) == field.getValue())
                    row.put(field.getKey(), "true");
                else
                    row.put(field.getKey(), "false");
            }
        }
        return row;
    }

    /**
     * Integer.MAX_VALUE marks a row with no non-empty cell. The first non-empty cell resets the
     * mask to 0, and only "true" cells add bits, so {VIEW "true", MODIFY "false"} gives 1 and a
     * row of all "false" gives 0.
     */
    private static Integer getMask(Map<String, String> value) {
        Integer mask = Integer.MAX_VALUE;
        for (String field : FIELDS.keySet()) {
            if (value.get(field) != null && value.get(field).length() > 0) {
                if (mask == Integer.MAX_VALUE)
                    mask = 0;
                if (value.get(field).equals("true"))
                    mask = mask | FIELDS.get(field);
            }
        }
        return mask;
    }

    private Map<String, String> createRow(Integer entry, Integer all) {
        Map<String, String> row = createEmptyRow();
        for (Map.Entry<String, Integer> field : FIELDS.entrySet()) {
            // Only actions allowed by all get "true" or "false"; the others stay "". With all 3
            // and entry 16, VIEW and MODIFY are "true" and the other three cells are empty.
            if ((all & field.getValue()) == field.getValue()) {
                row.remove(field.getKey());
                if ((entry & (field.getValue())) == field.getValue())
                    row.put(field.getKey(), "true");
                else if ((entry & ADMIN) == ADMIN)
                    row.put(field.getKey(), "true");
                else
                    row.put(field.getKey(), "false");
            }
        }
        return row;
    }

    private Map<String, String> createEmptyRow() {
        Map<String, String> emptyRow = new HashMap<>();
        for (String field : FIELDS.keySet()) {
            emptyRow.put(field, "");
        }
        return emptyRow;
    }

    @Override
    @JsonIgnore
    public Serializable getIdentifier() {
        return getName();
    }

    @Override
    @JsonIgnore
    public String getType() {
        return "Platform.Role";
    }

    /**
     * Holds the rows that share one key prefix; addPermissions needs a list set by the constructor
     * or by setPermissions.
     */
    public static class Group {
        private String name;
        private List<WebAclEntityTypePermissions.Permission> permissions;

        public Group() {
        }

        public Group(String name, List<WebAclEntityTypePermissions.Permission> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void addPermissions(String name, Map<String, String> value) {
            this.permissions.add(new WebAclEntityTypePermissions.Permission(name, value));
        }

        public List<WebAclEntityTypePermissions.Permission> getPermissions() {
            return permissions;
        }

        public void setPermissions(List<WebAclEntityTypePermissions.Permission> permissions) {
            this.permissions = permissions;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Holds one row: the type name after the group prefix, and its map from action to cell.
     */
    public static class Permission {
        private String name;
        private Map<String, String> permissions;

        public Permission() {
        }

        public Permission(String name, Map<String, String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Map<String, String> getPermissions() {
            return permissions;
        }

        public void setPermissions(Map<String, String> permissions) {
            this.permissions = permissions;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
