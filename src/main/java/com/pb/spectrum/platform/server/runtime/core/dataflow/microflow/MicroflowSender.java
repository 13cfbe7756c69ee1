/*
 * Sends messages of one kind to the other side of a distributed stage.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;

public interface MicroflowSender<T> {

    void send(T message) throws MicroFlowException;
}
