package com.pb.spectrum.platform.server.runtime.core.util;

import java.util.concurrent.atomic.AtomicLong;

/** A long counter shared between threads. */
public class MutableLong {
    private final AtomicLong value = new AtomicLong();

    /** Adds delta and returns the new value. */
    public long increment(long delta) {
        return value.addAndGet(delta);
    }
}
