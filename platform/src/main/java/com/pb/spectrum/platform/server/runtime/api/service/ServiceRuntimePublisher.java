package com.pb.spectrum.platform.server.runtime.api.service;

public interface ServiceRuntimePublisher {
}
