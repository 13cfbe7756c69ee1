/*
 * Serializable bean that carries a registered activity's name, type, job version id and interface
 * together, all read and written through plain accessors.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

/** A registered activity: name, type, the job version it runs (job activities) and its interface. */
public class ActivityMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    /**
     * Stays null unless it is set; nothing in this class ties its value to the type field.
     */
    private String jobVersionId;
    /**
     * Null until it is set; it may hold a JobActivityInterface, because that class extends
     * ActivityInterface.
     */
    private ActivityInterface activityInterface;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJobVersionId() {
        return jobVersionId;
    }

    public void setJobVersionId(String jobVersionId) {
        this.jobVersionId = jobVersionId;
    }

    public ActivityInterface getActivityInterface() {
        return activityInterface;
    }

    public void setActivityInterface(ActivityInterface activityInterface) {
        this.activityInterface = activityInterface;
    }
}
