/*
 * Carries the messages of distributed stages over Hazelcast queues, one queue of requests and one
 * of responses per correlation id.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowMessageFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseSender;

public class HazelcastMicroFlowMessageFactory implements MicroFlowMessageFactory {

    /**
     * Queue names are a prefix plus an id. A request sender created with correlation id "X" and a
     * request receiver created with selector id "X" both use the queue "microflow.request.X". The
     * same holds for responses under "microflow.response.X", so both sides must be given the same
     * id.
     */
    private static final String REQUEST_QUEUE = "microflow.request.";
    private static final String RESPONSE_QUEUE = "microflow.response.";

    private HazelcastInstance hazelcastInstance;
    /**
     * Default of 1000 ms, used only by request receivers.
     */
    private long requestPollTimeout = 1000;
    /**
     * Default of 0, used by both request senders and response senders.
     */
    private long timeToLive = 0;

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Milliseconds a microflow server waits for the next request before checking whether to stop.
     */
    public void setRequestPollTimeout(long requestPollTimeout) {
        this.requestPollTimeout = requestPollTimeout;
    }

    /**
     * Milliseconds a sender waits for room in a full queue; 0 offers without waiting.
     */
    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    @Override
    public MicroFlowRequestSender createRequestSender(String correlationId) {
        // The queue is looked up on every create call, so setHazelcastInstance must be called
        // before any create method.
        HazelcastSender<MicroFlowRequest> sender =
                new HazelcastSender<MicroFlowRequest>(hazelcastInstance.<MicroFlowRequest>getQueue(REQUEST_QUEUE + correlationId), timeToLive);
        // MicroFlowRequestSender adds nothing to the single send method, so this method reference
        // implements it directly.
        return sender::send;
    }

    @Override
    public MicroFlowResponseReceiver createResponseReceiver(String correlationId) {
        HazelcastReceiver<MicroFlowResponse> receiver =
                new HazelcastReceiver<MicroFlowResponse>(hazelcastInstance.<MicroFlowResponse>getQueue(RESPONSE_QUEUE + correlationId), 0);
        return receiver::receive;
    }

    @Override
    public MicroFlowRequestReceiver createRequestReceiver(String selectorId) {
        // This uses requestPollTimeout, so a microflow server waiting for requests regains control
        // at least once per timeout to decide whether to stop.
        HazelcastReceiver<MicroFlowRequest> receiver =
                new HazelcastReceiver<MicroFlowRequest>(hazelcastInstance.<MicroFlowRequest>getQueue(REQUEST_QUEUE + selectorId), requestPollTimeout);
        return receiver::receive;
    }

    @Override
    public MicroFlowResponseSender createResponseSender(String selectorId) {
        // Responses use the same timeToLive as requests.
        HazelcastSender<MicroFlowResponse> sender =
                new HazelcastSender<MicroFlowResponse>(hazelcastInstance.<MicroFlowResponse>getQueue(RESPONSE_QUEUE + selectorId), timeToLive);
        return sender::send;
    }
}
