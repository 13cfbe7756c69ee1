/*
 * Mutable bean for one audit log entry, as returned by AuditQuerySearch. Each value is read and
 * written through a plain getter and setter pair. The named extra values sit in a map that starts
 * as an empty LinkedHashMap in insertion order.
 */
package com.pb.spectrum.api.audit.query;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of the audit log: when, who, what was done to which entity, and further named
 * values.
 */
public class LogEntry {

    private String id;
    /**
     * The Date is stored and returned as the same object, so changing it elsewhere changes this
     * entry.
     */
    private Date timestamp;
    private String user;
    private String action;
    private String entityType;
    private String entityName;
    private String message;
    /**
     * This starts empty, but setAdditional stores whatever it gets, so after setAdditional(null)
     * getAdditional returns null.
     */
    private Map<String, String> additional = new LinkedHashMap<String, String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, String> getAdditional() {
        return additional;
    }

    public void setAdditional(Map<String, String> additional) {
        // The caller's map is kept rather than copied, so both sides see later changes.
        this.additional = additional;
    }
}
