package com.pb.spectrum.platform.server.runtime.core.protocol;

import java.net.URLStreamHandler;

/**
 * Basic interface for a protocol handler factory. A protocol factory is used to
 * manage java.net.URLStreamHandler for various protocols.
 */
public interface ProtocolHandlerFactory {
    /**
     * Register a new protocol handler for the given protocol.
     *
     * @param protocol
     *            the protocol of the handler to register.
     * @param handler
     *            the handler to register.
     */
    void addHandler(String protocol, URLStreamHandler handler);

    /**
     * Remove the handler for the given protocol.
     *
     * @param protocol
     *            the protocol of the handler to remove.
     */
    void removeHandler(String protocol);

}
