package com.pb.spectrum.api.event;

import java.io.Serializable;

/** Receives the product events of the classes it registered for. */
public interface ProductEventListener {
    void handleEvent(Serializable event) throws Exception;
}
