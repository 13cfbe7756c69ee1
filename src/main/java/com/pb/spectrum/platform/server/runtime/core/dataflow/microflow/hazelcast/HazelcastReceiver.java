/*
 * Takes messages one at a time from a Hazelcast distributed queue for a microflow and returns them
 * through MicroflowReceiver. receive blocks until an item arrives or until the wait limit set at
 * construction runs out.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.core.IQueue;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroflowReceiver;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HazelcastReceiver<T> implements MicroflowReceiver<T> {

    private static final Log log = LogFactory.getLog(HazelcastReceiver.class);

    private IQueue<T> queue;
    /**
     * Read by receive as milliseconds.
     */
    private long timeout;

    HazelcastReceiver(IQueue<T> queue, long timeout) {
        this.queue = queue;
        this.timeout = timeout;
    }

    @Override
    public T receive() throws MicroFlowException {
        // Stays null when poll runs out of time or the wait is interrupted, so callers must treat
        // a null result as no message rather than as an error.
        T request = null;
        try {
            // a non-positive timeout waits forever, otherwise use the configured timeout
            if (timeout > 0)
                request = queue.poll(timeout, TimeUnit.MILLISECONDS);
            else
                request = queue.take();
        } catch (InterruptedException e) {
            // reset the interrupted status
            Thread.currentThread().interrupt();
        }

        if (log.isDebugEnabled()) {
            log.debug("Received (timeout=" + timeout + ") " + request);
        }
        return request;
    }
}
