package com.pb.spectrum.platform.server.runtime.api.resource;

public interface ProductResourceRuntimePublisher {
}
