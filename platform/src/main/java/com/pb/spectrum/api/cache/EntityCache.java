package com.pb.spectrum.api.cache;

/**
 * A cluster-wide cache of entities keyed by their @Id field. lockAndGet locks the key across the
 * cluster until unlock.
 */
public interface EntityCache<K, V> {
	V get(K key);

	void put(V entity);

	void remove(K key);

	V lockAndGet(K key);

	void unlock(K key);
}
