package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import java.io.Serializable;

/**
 * Marker interface to indicate an object can be a message sent
 * between remote stage controller and server.
 *
 */
public interface RemoteStageMessage extends Serializable {

}
