package com.g1.dcg.activity;

/** What a running activity can ask of the process flow that runs it. */
public interface ActivityContext {
    /** The object registered for the given type, or null. */
    Object getInterface(Class<?> type);
}
