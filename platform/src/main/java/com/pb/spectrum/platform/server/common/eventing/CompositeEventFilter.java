package com.pb.spectrum.platform.server.common.eventing;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes an event when any of its filters passes it; with no filters it passes nothing.
 */
public class CompositeEventFilter implements EventFilter {

    private final List<EventFilter> filters = new ArrayList<EventFilter>();

    public void addEventFilter(EventFilter filter) {
        filters.add(filter);
    }

    @Override
    public boolean evaluate(Event event) {
        for (EventFilter filter : filters) {
            if (filter.evaluate(event)) {
                return true;
            }
        }
        return false;
    }
}
