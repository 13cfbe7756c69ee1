/*
 * The default channel queue: a bounded blocking queue, so a fast writer waits for its readers.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Queue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.QueueException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QueueImpl implements Queue {

    /**
     * Rows held per channel before writers block.
     */
    private static final int CAPACITY = 1000;

    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>(CAPACITY);

    @Override
    public Object take() throws InterruptedException {
        return queue.take();
    }

    @Override
    public boolean offer(Object element, long timeout, TimeUnit unit) throws QueueException, InterruptedException {
        if (element == null) {
            throw new QueueException("A null row cannot be queued", new NullPointerException());
        }
        return queue.offer(element, timeout, unit);
    }

    @Override
    public void clear() {
        queue.clear();
    }
}
