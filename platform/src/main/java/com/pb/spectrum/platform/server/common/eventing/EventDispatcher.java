package com.pb.spectrum.platform.server.common.eventing;

/**
 * Delivers fired events to the listeners registered for the event's class or a superclass.
 */
public interface EventDispatcher {

    void fireEvent(Event event);

    void registerListener(EventListener listener, Class<? extends Event> eventType);

    void unregisterListener(EventListener listener, Class<? extends Event> eventType);
}
