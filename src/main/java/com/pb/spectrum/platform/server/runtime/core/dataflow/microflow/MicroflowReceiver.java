/*
 * Receives messages of one kind from the other side of a distributed stage; null when none came.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;

public interface MicroflowReceiver<T> {

    T receive() throws MicroFlowException;
}
