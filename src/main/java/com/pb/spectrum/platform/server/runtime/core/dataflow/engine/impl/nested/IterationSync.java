/*
 * Shared by the ports of one nested dataflow: records that the iterated input has run out, which
 * is when the enclosing stage's outputs may really be closed.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

public class IterationSync {

    private volatile boolean inputExhausted;

    public void inputExhausted() {
        inputExhausted = true;
    }

    /**
     * True once the last iteration has run: the iterated input returned its end.
     */
    public boolean isCloseable() {
        return inputExhausted;
    }
}
