/*
 * Lets the JVM resolve URL protocols to stream handlers that other code registers at runtime.
 * start installs this object as the JVM-wide factory; after that, every URL built for a protocol
 * looks up the handler map. Handlers can be added or removed at any time, and the map is
 * synchronized because URL creation may query it from any thread.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.impl;

import com.pb.spectrum.platform.server.runtime.core.protocol.ProtocolHandlerFactory;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a protocol handler factory.
 */
public class ProtocolHandlerFactoryImpl implements
    ProtocolHandlerFactory, URLStreamHandlerFactory {
    /** The handlers by protocol.  */
    private Map<String, URLStreamHandler> handlers =
        Collections.synchronizedMap(new HashMap<String, URLStreamHandler>());

    /**
     * Registers this factory as the URL stream handler factory of the JVM.
     */
    public void start() {
        // The JDK allows only one factory per JVM, so a second call to start, or any earlier
        // factory, makes this throw an Error.
        URL.setURLStreamHandlerFactory(this);
    }

    /**
     * Add a URLStreamHandler for the specified protocol.
     * @param protocol The protocol to add the handler for.
     * @param handler The URLStreamHandler for the protocol.
     */
    @Override
    public void addHandler(String protocol, URLStreamHandler handler) {
        handlers.put(protocol, handler);
    }

    /**
     * Create a URLStreamHandler for the protocol.
     * @param protocol The protocol to create the handler for.
     * @return The URLStreamHandler for the protocol.
     */
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Returning null for an unregistered protocol makes the JDK fall back to its built-in
        // handlers.
        return handlers.get(protocol);
    }

    /**
     * Remove the handler for the specified protocol.
     * @param protocol The protocol to remove.
     */
    @Override
    public void removeHandler(String protocol) {
        handlers.remove(protocol);
    }

}
