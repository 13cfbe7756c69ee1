package com.pb.spectrum.platform.server.runtime.core.product.event;

public interface ProductEventRuntimeManager {
}
