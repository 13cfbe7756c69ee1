package com.g1.dcg.stage;

/**
 * A deployed stage bean with a destroy hook.
 */
public interface Disposable {

    void dispose();
}
