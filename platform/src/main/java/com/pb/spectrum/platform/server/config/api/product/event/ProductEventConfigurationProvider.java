package com.pb.spectrum.platform.server.config.api.product.event;

import com.pb.spectrum.platform.server.common.api.event.ProductEvent;

/** Carries product events to the runtimes (of every cluster member). */
public interface ProductEventConfigurationProvider {
    void handleEvent(ProductEvent productEvent);

    void handleSynchEvent(ProductEvent productEvent) throws Exception;
}
