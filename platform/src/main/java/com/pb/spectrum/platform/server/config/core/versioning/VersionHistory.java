/*
 * Holder for one history entry, filled at commit and handed out in lists; timestampComparator
 * orders entries by commit time.
 */
package com.pb.spectrum.platform.server.config.core.versioning;

import java.util.Comparator;
import java.util.Date;

/**
 * One committed version of a flow: its id, label, comment, who made it and when.
 */
public class VersionHistory {

    /** Oldest first. */
    public static final Comparator<VersionHistory> timestampComparator = new Comparator<VersionHistory>() {
        public int compare(VersionHistory a, VersionHistory b) {
            // Null timestamps sort before any set one and two nulls compare equal: (null, t) gives
            // -1, (t, null) gives 1.
            if (a.getTimestamp() == null || b.getTimestamp() == null) {
                return a.getTimestamp() == null ? (b.getTimestamp() == null ? 0 : -1) : 1;
            }
            return a.getTimestamp().compareTo(b.getTimestamp());
        }
    };

    private String versionId;
    private String label;
    private String comment;
    private String user;
    private Date timestamp;

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
