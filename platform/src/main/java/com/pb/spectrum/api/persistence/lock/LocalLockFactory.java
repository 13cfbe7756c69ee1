package com.pb.spectrum.api.persistence.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** The locks of this server: one reentrant lock per key. */
public class LocalLockFactory implements LockFactory {

    private final Map<String, Lock> locks = new ConcurrentHashMap<String, Lock>();

    @Override
    public Lock createLock(String key) {
        return locks.computeIfAbsent(key, k -> new ReentrantLock());
    }
}
