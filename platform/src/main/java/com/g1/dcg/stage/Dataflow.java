package com.g1.dcg.stage;

/**
 * The running dataflow as a stage sees it.
 */
public interface Dataflow {

    /** Ends the dataflow as failed, with the given reason. */
    void fail(String msg);
}
