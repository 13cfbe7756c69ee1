package com.pb.spectrum.api.event;

import java.io.IOException;
import java.io.Serializable;

/** Lets products send events to each other (also across a cluster) and listen for them. */
public interface ProductEventManager {
    void registerListener(Class<? extends Serializable> eventClass, ProductEventListener listener);

    void unregisterListener(Class<? extends Serializable> eventClass, ProductEventListener listener);

    /** Sends the event; listeners run later. */
    void dispatch(Serializable event) throws IOException;

    /** Sends the event and returns when every listener has handled it. */
    void dispatchSynch(Serializable event) throws ProductEventException;
}
