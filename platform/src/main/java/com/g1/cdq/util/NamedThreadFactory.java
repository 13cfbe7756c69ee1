/*
 * Serves as a ThreadFactory: each Runnable gets its own new thread, named from a fixed prefix and
 * this factory's own counter.
 */
package com.g1.cdq.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes daemon threads named "name-N". */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    /**
     * Incremented before use, so a factory made with "scan" names its threads scan-1, scan-2, and
     * so on.
     */
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
