/*
 * A gate that stage threads pass on every read and write. While it is closed they wait; opening
 * it lets them all go on. A waiting thread that is interrupted (as an abort does) goes on too.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PauseThreadGate {

    /** The threads waiting at a closed gate, of any dataflow. */
    private static final Set<Thread> HELD = ConcurrentHashMap.newKeySet();

    private boolean open = true;

    /** True while the thread waits at a closed gate: it is paused, not blocked. */
    public static boolean holds(Thread thread) {
        return HELD.contains(thread);
    }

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
            HELD.add(Thread.currentThread());
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                HELD.remove(Thread.currentThread());
            }
        }
    }
}
