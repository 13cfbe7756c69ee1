package com.pb.spectrum.platform.server.runtime.api.microflow;

public interface MicroFlowRuntimePublisher {
}
