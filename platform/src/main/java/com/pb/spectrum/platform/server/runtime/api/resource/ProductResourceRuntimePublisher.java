package com.pb.spectrum.platform.server.runtime.api.resource;

/** Changes to product resources; its members are on ProductResourceRuntimeManager. */
public interface ProductResourceRuntimePublisher {
}
