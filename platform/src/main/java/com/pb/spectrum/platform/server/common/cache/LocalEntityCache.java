/*
 * get, put and remove go straight to a ConcurrentHashMap, while lockAndGet and unlock coordinate
 * callers per key through 64 striped ReentrantLocks. Each lockAndGet must be paired with an unlock
 * on the same thread. Keys whose hashes fall in one stripe share its lock, so holding one key
 * blocks the other keys of that stripe. put derives the key by reflection from the entity's @Id
 * field.
 */
package com.pb.spectrum.platform.server.common.cache;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.persistence.Id;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An EntityCache of this server alone, in memory: entities keyed by their @Id field, keys locked
 * through a fixed set of locks (one per hash bucket).
 */
public class LocalEntityCache<K, V> implements EntityCache<K, V> {

    private final ConcurrentHashMap<K, V> entities = new ConcurrentHashMap<K, V>();
    /**
     * Reentrant, so a thread already holding a stripe can lock more keys of that stripe.
     */
    private final ReentrantLock[] locks = new ReentrantLock[64];

    public LocalEntityCache() {
        for (int i = 0; i < locks.length; i++) {
            locks[i] = new ReentrantLock();
        }
    }

    @Override
    public V get(K key) {
        return entities.get(key);
    }

    @Override
    public void put(V entity) {
        entities.put(key(entity), entity);
    }

    @Override
    public void remove(K key) {
        entities.remove(key);
    }

    @Override
    public V lockAndGet(K key) {
        lock(key).lock();
        return entities.get(key);
    }

    @Override
    public void unlock(K key) {
        ReentrantLock lock = lock(key);
        // An unlock from a thread that does not hold the lock is ignored rather than throwing
        // IllegalMonitorStateException. Each unlock releases one hold.
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    private ReentrantLock lock(K key) {
        // Masking off the sign bit keeps the index non-negative: a hash of -7 becomes 2147483641,
        // which is stripe 57.
        return locks[(key.hashCode() & 0x7fffffff) % locks.length];
    }

    @SuppressWarnings("unchecked")
    private K key(V entity) {
        // Searches from the entity's own class up through its superclasses, so the first @Id field
        // found wins, with subclass fields first.
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class)) {
                    try {
                        field.setAccessible(true);
                        return (K) field.get(entity);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Cannot read the id of " + type.getName(), e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(entity.getClass().getName() + " has no @Id field");
    }
}
