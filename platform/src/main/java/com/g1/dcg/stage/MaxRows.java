package com.g1.dcg.stage;

/**
 * Settings that limit how many records a stage reads or writes.
 */
public interface MaxRows {

    void setMaxRows(int maxRows);
}
