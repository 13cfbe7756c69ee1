/*
 * start records this instance's factory as current and, the first time in the JVM, installs a
 * factory that answers only the protocols current can handle; stop clears current only while this
 * instance still owns it, so a newer context's factory survives an older one stopping.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.impl;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Makes the protocols of a ProtocolHandlerFactoryImpl known to java.net.URL. The JVM takes one
 * URLStreamHandlerFactory once, so the one installed here forwards to the context started last.
 */
public class ProtocolHandlerFactoryInstaller {

    private static volatile URLStreamHandlerFactory current;
    /**
     * Guarded by the class lock; URL.setURLStreamHandlerFactory throws an Error on a second call,
     * so this flag keeps the call to once.
     */
    private static boolean installed;

    private ProtocolHandlerFactoryImpl protocolHandlerFactory;

    public void setProtocolHandlerFactory(ProtocolHandlerFactoryImpl protocolHandlerFactory) {
        this.protocolHandlerFactory = protocolHandlerFactory;
    }

    public void start() {
        synchronized (ProtocolHandlerFactoryInstaller.class) {
            current = protocolHandlerFactory;
            if (!installed) {
                URL.setURLStreamHandlerFactory(protocol -> handler(protocol) != null ? new ForwardingHandler(protocol) : null);
                installed = true;
            }
        }
    }

    public void stop() {
        synchronized (ProtocolHandlerFactoryInstaller.class) {
            if (current == protocolHandlerFactory) {
                current = null;
            }
        }
    }

    private static URLStreamHandler handler(String protocol) {
        URLStreamHandlerFactory factory = current;
        return factory != null ? factory.createURLStreamHandler(protocol) : null;
    }

    private static final class ForwardingHandler extends URLStreamHandler {

        private final String protocol;

        ForwardingHandler(String protocol) {
            this.protocol = protocol;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // Looks the handler up on every connection rather than once, because java.net.URL
            // keeps the ForwardingHandler for its protocol while current may change.
            URLStreamHandler handler = handler(protocol);
            if (handler == null) {
                throw new IOException("No handler for protocol " + protocol);
            }
            // Reparses the URL with the current handler so the connection is opened by that
            // handler.
            return new URL(null, url.toString(), handler).openConnection();
        }
    }
}
