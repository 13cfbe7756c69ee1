package com.g1.dcg.stage;

/**
 * A stage's input: read returns the next record, or null when the input has ended.
 */
public interface InputPort {

    DataMap read();
}
