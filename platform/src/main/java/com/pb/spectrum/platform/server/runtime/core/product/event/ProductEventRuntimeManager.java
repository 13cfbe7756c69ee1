package com.pb.spectrum.platform.server.runtime.core.product.event;

import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.platform.server.common.api.event.ProductEvent;

/** The product event manager of the runtime; inbound events come in through the handle methods. */
public interface ProductEventRuntimeManager extends ProductEventManager {
    void handleEvent(ProductEvent productEvent);

    void handleSynchEvent(ProductEvent productEvent) throws Exception;
}
