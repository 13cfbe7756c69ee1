/*
 * The buffer between the writers and readers of a channel.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import java.util.concurrent.TimeUnit;

public interface Queue {

    /**
     * Waits until an element is available and removes it.
     */
    Object take() throws QueueException, InterruptedException;

    /**
     * Adds the element, waiting up to the timeout for room; false when there was none.
     */
    boolean offer(Object element, long timeout, TimeUnit unit) throws QueueException, InterruptedException;

    void clear();
}
