package com.pb.spectrum.platform.server.common.api.event;

import java.io.Serializable;

/** A product event in transit: the payload's class name and the payload in serialized form. */
public class ProductEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String eventClassName;
    private final byte[] payload;

    public ProductEvent(String eventClassName, byte[] payload) {
        this.eventClassName = eventClassName;
        this.payload = payload;
    }

    public String getEventClassName() {
        return eventClassName;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "ProductEvent[" + eventClassName + ", " + (payload == null ? 0 : payload.length) + " bytes]";
    }
}
