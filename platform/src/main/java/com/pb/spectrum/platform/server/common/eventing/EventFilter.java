package com.pb.spectrum.platform.server.common.eventing;

/**
 * Decides whether an event is passed on.
 */
public interface EventFilter {

    boolean evaluate(Event event);
}
