package com.g1.dcg.platform;

/**
 * The child dataflow of a stage whose definition carries one, as given to that stage.
 */
public interface ChildDataflow {
}
