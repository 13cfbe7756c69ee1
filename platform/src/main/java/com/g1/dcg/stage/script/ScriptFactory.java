package com.g1.dcg.stage.script;

/**
 * Given to stages that run scripts.
 */
public interface ScriptFactory {
}
