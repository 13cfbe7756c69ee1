package com.g1.dcg.stage.sort;

/** Whether string keys are trimmed before they are compared. */
public enum TrimType {
    NONE, TRIM
}
