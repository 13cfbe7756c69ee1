package com.pb.spectrum.platform.server.runtime.core.logging;

public interface LoggingRuntimeManager {
}
