/*
 * Puts microflow messages onto a Hazelcast distributed queue for a receiving peer, using a wait
 * limit fixed at construction. A positive limit lets offer block for free capacity. An interrupt
 * during that wait abandons the message and restores the thread's interrupt flag.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.core.IQueue;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroflowSender;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HazelcastSender<T> implements MicroflowSender<T> {

    private static final Log log = LogFactory.getLog(HazelcastSender.class);

    private IQueue<T> queue;
    /**
     * Milliseconds that offer may block waiting for capacity in the queue. Despite the name, it is
     * not applied to messages already queued.
     */
    private long timeToLive;

    HazelcastSender(IQueue<T> queue, long timeToLive) {
        this.queue = queue;
        this.timeToLive = timeToLive;
    }

    @Override
    public void send(T message) throws MicroFlowException {
        // A null message is skipped without logging or error, so send does nothing for it.
        if (message != null) {
            if (log.isDebugEnabled()) {
                log.debug("Sending (ttl=" + timeToLive + ") " + message);
            }
            // with a positive timeToLive wait up to that long for space, otherwise offer without waiting
            if (timeToLive > 0)
                try {
                    queue.offer(message, timeToLive, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // reset the interrupted status
                    Thread.currentThread().interrupt();
                }
            else {
                queue.offer(message);
            }
        }
    }
}
