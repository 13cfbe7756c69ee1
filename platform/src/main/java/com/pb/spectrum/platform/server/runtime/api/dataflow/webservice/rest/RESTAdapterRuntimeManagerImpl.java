/*
 * Keeps the registered input and output adapter factories in two separate copy-on-write sets, so
 * any thread can register or unregister without locking. Adding a factory that is already present,
 * or removing one that is absent, changes nothing. Equality decides what counts as the same
 * factory.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.pb.spectrum.platformsdk.webservice.InputAdapterFactory;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterFactory;

/** Holds the REST input and output adapter factories that deployed modules register. */
public class RESTAdapterRuntimeManagerImpl implements RESTAdapterRuntimeManager {

    /**
     * Each add or remove copies the whole backing array, while any iteration works on a snapshot.
     */
    private final Set<InputAdapterFactory> inputAdapterFactories = new CopyOnWriteArraySet<>();
    private final Set<OutputAdapterFactory> outputAdapterFactories = new CopyOnWriteArraySet<>();

    @Override
    public void register(InputAdapterFactory factory) {
        inputAdapterFactories.add(factory);
    }

    @Override
    public void register(OutputAdapterFactory factory) {
        outputAdapterFactories.add(factory);
    }

    @Override
    public void unregister(InputAdapterFactory factory) {
        inputAdapterFactories.remove(factory);
    }

    @Override
    public void unregister(OutputAdapterFactory factory) {
        outputAdapterFactories.remove(factory);
    }
}
