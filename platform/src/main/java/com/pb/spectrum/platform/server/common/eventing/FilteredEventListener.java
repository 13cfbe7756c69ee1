package com.pb.spectrum.platform.server.common.eventing;

/**
 * Hands an event to its listener only when the filter passes it.
 */
public class FilteredEventListener implements EventListener {

    private final EventFilter filter;
    private final EventListener listener;

    public FilteredEventListener(EventFilter filter, EventListener listener) {
        this.filter = filter;
        this.listener = listener;
    }

    @Override
    public void handleEvent(Event event) {
        if (filter.evaluate(event)) {
            listener.handleEvent(event);
        }
    }
}
