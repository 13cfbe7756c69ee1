/*
 * Listeners are kept per listened class in a concurrent map of copy-on-write lists. Registration
 * may happen while dispatch iterates. newProductEvent Java-serializes a payload into a
 * ProductEvent that carries the class name and bytes. dispatch resolves that name through each
 * listened class's loader to find matching listeners. It then deserializes the payload once and
 * calls every match. Failures are collected and thrown together.
 */
package com.pb.spectrum.platform.server.common.product.event;

import com.pb.spectrum.api.event.ProductEventException;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.platform.server.common.api.event.ProductEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the product event listeners by event class, wraps payloads into ProductEvents and hands a
 * ProductEvent's payload to every listener registered for its class or a supertype of it.
 */
public class ProductEventSupport {
    private final Map<Class<?>, List<ProductEventListener>> listeners =
            new ConcurrentHashMap<Class<?>, List<ProductEventListener>>();

    public void registerListener(Class<? extends Serializable> eventClass, ProductEventListener listener) {
        List<ProductEventListener> list = listeners.get(eventClass);
        if (list == null) {
            // Locking and re-checking the map stops two threads registering the same new class
            // from each putting a list, which would lose one listener.
            synchronized (listeners) {
                list = listeners.get(eventClass);
                if (list == null) {
                    list = new CopyOnWriteArrayList<ProductEventListener>();
                    listeners.put(eventClass, list);
                }
            }
        }
        // Added outside the lock; the copy-on-write list allows this alongside other adds and
        // dispatches.
        list.add(listener);
    }

    public void unregisterListener(Class<? extends Serializable> eventClass, ProductEventListener listener) {
        List<ProductEventListener> list = listeners.get(eventClass);
        if (list != null) {
            list.remove(listener);
        }
    }

    public ProductEvent newProductEvent(Serializable event) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // A null event serializes fine but then fails at getClass below.
        out.writeObject(event);
        out.close();
        return new ProductEvent(event.getClass().getName(), bytes.toByteArray());
    }

    /** Calls every matching listener; the listeners' failures come back together as one exception. */
    public void dispatch(ProductEvent productEvent) throws Exception {
        List<ProductEventListener> matching = new ArrayList<ProductEventListener>();
        Class<?> payloadClass = null;
        for (Map.Entry<Class<?>, List<ProductEventListener>> entry : listeners.entrySet()) {
            // The class is loaded again per map entry on every dispatch.
            if (isAssignable(entry.getKey(), productEvent.getEventClassName())) {
                matching.addAll(entry.getValue());
                // The last matching key wins, and map iteration order is unspecified. When several
                // keys match, the payload's loader can come from any of them.
                payloadClass = entry.getKey();
            }
        }
        if (matching.isEmpty()) {
            // Returning here means events nobody listens for are never deserialized.
            return;
        }
        // An IOException or ClassNotFoundException from reading propagates out of dispatch before
        // any listener runs.
        Serializable payload = readPayload(productEvent, payloadClass.getClassLoader());
        List<Exception> failures = new ArrayList<Exception>();
        for (ProductEventListener listener : matching) {
            try {
                listener.handleEvent(payload);
            } catch (Exception e) {
                failures.add(e);
            }
        }
        if (!failures.isEmpty()) {
            // Thrown after all listeners ran; with two failing listeners it carries both
            // exceptions.
            throw new ProductEventException(failures);
        }
    }

    private static boolean isAssignable(Class<?> listenedClass, String eventClassName) {
        try {
            // Passing false loads the class without running its static initializers.
            // ClassNotFoundException means the listener's loader cannot see the event class, so
            // that entry does not match.
            Class<?> eventClass = Class.forName(eventClassName, false, listenedClass.getClassLoader());
            return listenedClass.isAssignableFrom(eventClass);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static Serializable readPayload(ProductEvent event, final ClassLoader loader) throws IOException, ClassNotFoundException {
        InputStream in = new ByteArrayInputStream(event.getPayload());
        ObjectInputStream objects = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    // The listener's loader is tried first, so payload classes resolve as the
                    // listener sees them. Classes it cannot find fall back to ObjectInputStream's
                    // default lookup.
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        };
        try {
            return (Serializable) objects.readObject();
        } finally {
            // Closed in finally, so a failed read still releases the stream.
            objects.close();
        }
    }
}
