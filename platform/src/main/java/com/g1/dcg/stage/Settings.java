package com.g1.dcg.stage;

/**
 * A stage's settings, read from the settings XML of its definition.
 */
public interface Settings {

    ValidationResults initialize(String settings) throws StageException;
}
