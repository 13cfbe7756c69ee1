package com.g1.dcg.stage;

/**
 * A deployed stage bean with an init hook.
 */
public interface Initializable {

    void initialize();
}
