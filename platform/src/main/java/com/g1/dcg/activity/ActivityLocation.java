package com.g1.dcg.activity;

/** A named input or output of an activity and the physical location bound to it, if any. */
public interface ActivityLocation {
    String getName();

    /** The bound location (for stream locations a StreamDataSourceLocation), or null when unbound. */
    Object getLocation();
}
