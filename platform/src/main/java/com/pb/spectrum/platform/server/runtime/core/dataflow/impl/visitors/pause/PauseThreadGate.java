/*
 * A gate that stage threads pass on every read and write. While it is closed they wait; opening
 * it lets them all go on. A waiting thread that is interrupted (as an abort does) goes on too.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause;

public class PauseThreadGate {

    private boolean open = true;

    public synchronized void close() {
        open = false;
    }

    public synchronized void open() {
        open = true;
        notifyAll();
    }

    /**
     * Returns at once while the gate is open; otherwise waits until it opens or the thread is
     * interrupted, keeping the interrupt flag set.
     */
    public synchronized void pass() {
        while (!open) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
