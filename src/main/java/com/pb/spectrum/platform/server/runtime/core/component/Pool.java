/*
 * Gives a name to a commons-pool GenericObjectPool and passes borrow, return, close and the
 * max-active limit through to it. Every delegate method reaches the inner pool through
 * getGenericObjectPool, so the first of these calls creates a default pool if none was set.
 */
package com.pb.spectrum.platform.server.runtime.core.component;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A named pool of remote component method invokers, backed by a commons-pool
 * GenericObjectPool.
 */
public class Pool {

    private String name;
    private GenericObjectPool genericObjectPool;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxActive() {
        return getGenericObjectPool().getMaxActive();
    }

    /**
     * Called before any pool is set, this creates the default pool and sets the limit on it. A
     * later setGenericObjectPool replaces that pool, and the limit set here goes with it.
     */
    public void setMaxActive(int maxActive) {
        getGenericObjectPool().setMaxActive(maxActive);
    }

    /** The underlying pool; created empty on first use. */
    public synchronized GenericObjectPool getGenericObjectPool() {
        if (genericObjectPool == null) {
            genericObjectPool = new GenericObjectPool();
        }
        return genericObjectPool;
    }

    public synchronized void setGenericObjectPool(GenericObjectPool genericObjectPool) {
        this.genericObjectPool = genericObjectPool;
    }

    public Object borrowObject() throws Exception {
        return getGenericObjectPool().borrowObject();
    }

    public void returnObject(Object obj) throws Exception {
        getGenericObjectPool().returnObject(obj);
    }

    public void close() throws Exception {
        getGenericObjectPool().close();
    }
}
