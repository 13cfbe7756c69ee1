package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

/**
 * Writes and reads exceptions thrown by a remote component (Java serialization).
 */
public class ThrowableSerializer extends ObjectSerializer {
}
