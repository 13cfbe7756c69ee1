package com.g1.dcg.platform.nested;

import com.g1.dcg.stage.InputPort;

/**
 * A dataflow run inside a stage, once per iteration of that stage's input.
 */
public interface NestedDataflow {

    /** The port through which the nested flow reads the current iteration's records. */
    InputPort getIterationPort();
}
