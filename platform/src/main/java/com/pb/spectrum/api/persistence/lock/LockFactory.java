package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.locks.Lock;

/** Hands out the lock that guards a named resource; equal keys give the same lock. */
public interface LockFactory {
    Lock createLock(String key);
}
