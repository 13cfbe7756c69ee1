/*
 * Holds the interface implementations registered for one activity in a concurrent map keyed by
 * type. It consults the owning ProcessFlow only for types the activity has not registered itself.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ServerActivityContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An activity's own registrations, falling back to those of its process flow. */
public class ActivityContextImpl implements ServerActivityContext {
    private final ProcessFlow processFlow;
    private final Map<Class<?>, Object> interfaces = new ConcurrentHashMap<Class<?>, Object>();

    public ActivityContextImpl(ProcessFlow processFlow) {
        this.processFlow = processFlow;
    }

    @Override
    public void registerInterface(Class<?> type, Object implementation) {
        // ConcurrentHashMap rejects null values, so passing null clears the activity's own entry
        // instead. Later lookups for that type then fall back to the process flow again.
        if (implementation == null) {
            interfaces.remove(type);
        } else {
            interfaces.put(type, implementation);
        }
    }

    @Override
    public Object getInterface(Class<?> type) {
        Object result = interfaces.get(type);
        return result != null ? result : processFlow.getInterface(type);
    }
}
