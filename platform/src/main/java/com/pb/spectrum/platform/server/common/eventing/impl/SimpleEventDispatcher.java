package com.pb.spectrum.platform.server.common.eventing.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.pb.spectrum.platform.server.common.eventing.AsynchEvent;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.eventing.EventListener;

/**
 * Delivers synchronous events on the firing thread, and asynchronous events one at a time, in
 * the order fired, on one daemon thread that ends when idle. A listener that throws on a
 * synchronous event stops the delivery and the exception reaches the firing thread; on an
 * asynchronous event it is logged, and the later events are still delivered.
 */
public class SimpleEventDispatcher implements EventDispatcher {

    private static final Log log = LogFactory.getLog(SimpleEventDispatcher.class);

    private final Map<Class<? extends Event>, List<EventListener>> listeners =
            new ConcurrentHashMap<Class<? extends Event>, List<EventListener>>();

    private final ThreadPoolExecutor asynchExecutor;

    public SimpleEventDispatcher() {
        asynchExecutor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread thread = new Thread(r, "EventDispatcher");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void registerListener(EventListener listener, Class<? extends Event> eventType) {
        listeners.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<EventListener>()).add(listener);
    }

    @Override
    public void unregisterListener(EventListener listener, Class<? extends Event> eventType) {
        List<EventListener> registered = listeners.get(eventType);
        if (registered != null) {
            registered.remove(listener);
        }
    }

    @Override
    public void fireEvent(final Event event) {
        if (event instanceof AsynchEvent) {
            asynchExecutor.execute(() -> {
                try {
                    deliver(event);
                } catch (RuntimeException e) {
                    log.error("Listener failed on " + event.getClass().getName(), e);
                }
            });
        } else {
            deliver(event);
        }
    }

    private void deliver(Event event) {
        List<EventListener> targets = new ArrayList<EventListener>();
        for (Map.Entry<Class<? extends Event>, List<EventListener>> entry : listeners.entrySet()) {
            if (entry.getKey().isInstance(event)) {
                targets.addAll(entry.getValue());
            }
        }
        for (EventListener listener : targets) {
            listener.handleEvent(event);
        }
    }
}
