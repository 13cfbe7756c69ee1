package com.pb.spectrum.platform.server.runtime.api.resource;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceEvent;

/** Hands changes of product resource configurations to the runtime's resource managers. */
public interface ProductResourceRuntimePublisher {

    void handleEvent(ProductResourceEvent event) throws ProductResourceRuntimeException;
}
