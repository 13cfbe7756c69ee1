/*
 * Tracks how many microflow requests are still outstanding, so the controller's response loop
 * knows when to stop. submit forwards a request to the sender and increments the count; receive
 * decrements it and blocks on the receiver. Once sendingComplete has been called, a receive that
 * drives the count below zero returns null.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseReceiver;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MicroFlowExecutor {

  private static final Log log = LogFactory.getLog(MicroFlowExecutor.class);

  private MicroFlowRequestSender messageSender;
  private MicroFlowResponseReceiver messageReceiver;
  private volatile boolean sendingComplete = false;
  /**
   * Holds submitted requests minus receive calls, and is updated from different threads.
   */
  private AtomicLong count = new AtomicLong(0);

  public MicroFlowExecutor(MicroFlowRequestSender messageSender,
      MicroFlowResponseReceiver messageReceiver) {
    this.messageSender = messageSender;
    this.messageReceiver = messageReceiver;
  }

  public void submit(MicroFlowRequest microFlowRequest) {
    if (sendingComplete) {
      throw new IllegalStateException("Sending is complete");
    }
    if (log.isTraceEnabled()) {
      log.trace("Submitting microFlowRequest: " + microFlowRequest);
    }
    messageSender.send(microFlowRequest);
    long currentCount = count.incrementAndGet();
    if (log.isDebugEnabled()) {
      log.debug("Submitted microFlowRequest(count=" + currentCount + "): " + microFlowRequest);
    }
  }

  public MicroFlowResponse receive() {
    // For example, after three submits and sendingComplete, three receives bring the count to 2, 1
    // and 0 and return responses; the fourth brings it to -1 and returns null.
    long currentCount = count.decrementAndGet();
    if (sendingComplete && currentCount < 0) {
      return null;
    }
  
    // If sending is not yet complete, this still blocks on the receiver even when nothing is
    // outstanding.
    MicroFlowResponse microFlowResponse = messageReceiver.receive();
    if(log.isDebugEnabled()) {
      log.debug("Received microFlowResponse(count=" + currentCount + "): " + microFlowResponse);
    }
    return microFlowResponse;
  }

  public void sendingComplete() {
    if (log.isDebugEnabled()) {
      log.debug("Sending complete");
    }
    this.sendingComplete = true;
  }
}
