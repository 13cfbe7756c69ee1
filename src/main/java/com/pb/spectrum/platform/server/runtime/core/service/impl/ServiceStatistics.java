/*
 * Each counter is an AtomicLong, so concurrent request threads can update it without locks; reset
 * zeroes the two one after the other, not as one atomic step.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import java.util.concurrent.atomic.AtomicLong;

/** Request counts of one service; ordered by service name. */
public class ServiceStatistics implements Comparable<ServiceStatistics> {
    private final String name;
    private final AtomicLong queuedRequests = new AtomicLong();
    private final AtomicLong completedRequests = new AtomicLong();

    public ServiceStatistics(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getQueuedRequests() {
        return queuedRequests.get();
    }

    public long getCompletedRequests() {
        return completedRequests.get();
    }

    public void incrementQueuedRequests() {
        queuedRequests.incrementAndGet();
    }

    public void decrementQueuedRequests() {
        queuedRequests.decrementAndGet();
    }

    public void incrementCompletedRequests() {
        completedRequests.incrementAndGet();
    }

    public void reset() {
        queuedRequests.set(0);
        completedRequests.set(0);
    }

    @Override
    public int compareTo(ServiceStatistics other) {
        // Orders by name alone, so two objects for the same name compare as 0 whatever their
        // counts.
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        // AtomicLong prints its current value, giving for example "geo: queued=2, completed=40".
        return name + ": queued=" + queuedRequests + ", completed=" + completedRequests;
    }
}
