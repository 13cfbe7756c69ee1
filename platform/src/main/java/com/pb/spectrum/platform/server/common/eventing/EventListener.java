/*
 * Callback that an EventDispatcher invokes with each delivered event.
 */
package com.pb.spectrum.platform.server.common.eventing;

public interface EventListener {

    void handleEvent(Event event);
}
