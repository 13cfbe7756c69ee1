/*
 * Adds a copy operation to commons-pool's GenericObjectPool.Config, so one pool's settings can be
 * copied and changed without touching the original.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import org.apache.commons.pool.impl.GenericObjectPool;

/** Pool settings of a service's dataflow pool. */
public class ServicePoolConfig extends GenericObjectPool.Config implements Cloneable {

    @Override
    public Object clone() {
        // Copies field by field into a new object instead of using super.clone, so the copy is a
        // ServicePoolConfig carrying all thirteen settings.
        ServicePoolConfig copy = new ServicePoolConfig();
        copy.maxIdle = maxIdle;
        copy.minIdle = minIdle;
        copy.maxActive = maxActive;
        copy.maxWait = maxWait;
        copy.whenExhaustedAction = whenExhaustedAction;
        copy.testOnBorrow = testOnBorrow;
        copy.testOnReturn = testOnReturn;
        copy.testWhileIdle = testWhileIdle;
        copy.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
        copy.numTestsPerEvictionRun = numTestsPerEvictionRun;
        copy.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
        copy.softMinEvictableIdleTimeMillis = softMinEvictableIdleTimeMillis;
        copy.lifo = lifo;
        return copy;
    }
}
