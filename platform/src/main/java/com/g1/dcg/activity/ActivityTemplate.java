package com.g1.dcg.activity;

import com.g1.dcg.stage.ValidationException;

/** One configured activity of a process flow: prepared, run, and possibly stopped. */
public interface ActivityTemplate {
    void setup() throws ValidationException;

    /** Runs the activity; the return code is 0 on success. */
    long execute(ActivityContext ctx) throws ActivityException;

    void stop() throws ActivityException;

    void teardown();
}
