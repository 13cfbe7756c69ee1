/*
 * Wraps a commons-pool GenericObjectPool for one service and adds a clear that waits for borrowed
 * objects to come back. borrowObject holds the read lock only while borrowing, and clear holds the
 * write lock while it waits, so no new borrow starts during a clear. clear sizes a latch to the
 * active count it sees and each returnObject counts it down. Every borrowObject must therefore be
 * paired with returnObject, or clear blocks indefinitely. Counters for active objects and total
 * borrows are kept beside the pool's own counts.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Service pool encapsulates pooling semantics for a service. It provides the ability to clear the pool and prevent new
 * checkouts while the clear operation waits for any active (checked out) objects to be returned to the pool.
 */
public class ServicePool {

    /** Pool name */
    private String name = null;
    /** Generic object pool instance which manages object pools */
    private GenericObjectPool genericObjectPool = new GenericObjectPool();
    /** Pool factory */
    private PooledDataflowProcessFactory processFactory;
    /** Lock used to prevent new resource checkouts during a clear operation */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /** Count of active objects. */
    private AtomicLong active = new AtomicLong();
    /** Total checkouts. */
    private AtomicLong totalRequests = new AtomicLong();
    /** Latch used to wait for clear operations until active objects have been returned. */
    private CountDownLatch latch;

    /**
     * Constructor
     * 
     * @param name pool name
     * @param config pool configuration
     * @param factory pool factory instance used to create, destroy, validate and activate instances
     */
    public ServicePool(String name, ServicePoolConfig config, PooledDataflowProcessFactory factory) {
        this.name = name;
        // Replaces the instance made by the field initializer, so each ServicePool configures its
        // own pool.
        genericObjectPool = new GenericObjectPool();
        genericObjectPool.setConfig(config);
        genericObjectPool.setFactory(factory);
        // Kept for containsStage, which reads the stage names the factory records.
        this.processFactory = factory;
    }

    /**
     * Sets up the pool configuration
     * 
     * @param config configuration to be set
     */
    public void setConfiguration(GenericObjectPool.Config config) {
        // Applies to the existing pool without closing it; the manager calls this after each
        // clear.
        genericObjectPool.setConfig(config);
    }

    /**
     * Returns the pool name
     * 
     * @return the pool name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the pool name
     * 
     * @param poolName the pool name to set
     */
    public void setName(String poolName) {
        this.name = poolName;
    }

    /**
     * Indicates whether the pool was created to handle the dataflow which runs the stage identified by
     * <code>name</code>
     * 
     * @param name name of the stage
     * @return true if the pool is used for a dataflow which runs the indicated stage
     */
    public boolean containsStage(String name) {
        Set<String> stageNames = processFactory.getStageNames();
        // Stage names are recorded only once the factory has built an instance, so a pool that has
        // never created one reports false for every stage.
        return stageNames == null ? false : stageNames.contains(name);
    }

    /**
     * Returns a pooled object from the managed {@link GenericObjectPool}, waiting while the pool is in the process of
     * clearing its contents. Once the instance has been borrowed, it must be explicitly returned by calling the
     * {@link #returnObject(Object)} method
     * 
     * @return pooled object
     * @throws Exception
     */
    public Object borrowObject() throws Exception {

        // Many borrowers may hold the read lock together; they wait only while clear holds the
        // write lock.
        lock.readLock().lock();
        try {
            Object obj =  genericObjectPool.borrowObject();
            // Counted only after a successful borrow, so a failed borrow leaves both counters
            // unchanged.
            active.incrementAndGet();
            totalRequests.incrementAndGet();
            return obj;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a pooled object to the managed {@link GenericObjectPool}. If a clear operation is in progress, the clear
     * operation can be released once all active operations have been returned to the underlying pool.
     * 
     * @param pooledObject instance to be returned
     * @throws Exception
     */
    public void returnObject(Object pooledObject) throws Exception {
        genericObjectPool.returnObject(pooledObject);
        // Decremented even when no clear is in progress, under the same monitor that clear uses
        // to read the count and create the latch.
        synchronized (this) {
            active.decrementAndGet();
            if (this.latch != null) {
                // Example: with three objects out when clear starts, the latch begins at 3 and
                // clear proceeds after the third return.
                this.latch.countDown();
            }
        }
    }

    /**
     * Closes the underlying generic object pool
     * 
     * @throws Exception exception closing the pool
     */
    public void close() throws Exception {
        genericObjectPool.close();
    }

    /**
     * Clears the pool of entries. The clear operation occurs only when all active objects have been returned. New
     * requests for objects during this clear operation are blocked until the clear operation has completed.
     */
    public void clear() {
        // Prevent new requests for objects and allow for a clean clear operation; a borrow in
        // progress finishes first, so the count below includes it.
        this.lock.writeLock().lock();
        try {
            // Set latch to wait on all currently active objects going forward
            synchronized (this) {
                // With nothing borrowed the count is 0, and await returns at once.
                latch = new CountDownLatch((int) active.get());
            }
            latch.await();
            // Runs only after the latch reaches zero, while the write lock holds off new borrows.
            genericObjectPool.clear();
        } catch (InterruptedException e) {
            // On interruption the interrupt flag is restored and the idle objects are not cleared.
            Thread.currentThread().interrupt();
        } finally {
            // Reset so later returns no longer count down this finished latch.
            this.latch = null;
            this.lock.writeLock().unlock();
        }
    }
    
    /**
     * Returns the pool status
     * 
     * @return active and idle counts and total requests
     */
    public PoolStatus getPoolStatus() {
        // Active and idle counts come from the GenericObjectPool, not from the active counter;
        // totalRequests is this pool's own borrow count.
        return new PoolStatus(this.name, genericObjectPool.getNumActive(), 
            genericObjectPool.getNumIdle(), this.totalRequests.get());
    }

    /**
     * <p>Returns string representation of the pool.</p>
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[numActive=").append(genericObjectPool.getNumActive());
        builder.append(", numIdle=").append(genericObjectPool.getNumIdle());
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Pool status value class.
     */
    public static class PoolStatus implements Comparable {
        private String name;
        private long numActive;
        private long numIdle;
        private long totalRequests;
        
        /**
         * Holds a snapshot taken when getPoolStatus ran; the values do not change afterwards.
         */
        PoolStatus(String name, long active, long idle, long totalRequests) {
            this.name = name;
            this.numActive = active;
            this.numIdle = idle;
            this.totalRequests = totalRequests;
        }
        
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(this.name).append("[numActive=").append(this.numActive);
            builder.append(", numIdle=").append(this.numIdle);
            builder.append(", totalRequests=").append(this.totalRequests);
            builder.append("]");
            return builder.toString();
        }

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(Object o) {
            if (o instanceof PoolStatus) {
                PoolStatus input = (PoolStatus)o;
                
                // Ordered by name first, then by active, idle and request counts, which is the
                // order getPoolStatus lists.
                int returnValue = this.name.compareTo(input.name);
                returnValue = returnValue != 0 ? returnValue : 
                    Long.valueOf(this.numActive).compareTo(Long.valueOf(input.numActive));
                returnValue = returnValue != 0 ? returnValue : 
                    Long.valueOf(this.numIdle).compareTo(Long.valueOf(input.numIdle));
                returnValue = returnValue != 0 ? returnValue : 
                    Long.valueOf(this.totalRequests).compareTo(Long.valueOf(input.totalRequests));
                return returnValue;
            }
            // This always sorts after any object that is not a PoolStatus.
            return 1;
        }
    }
}
