package com.pb.spectrum.platform.server.common.streaming;

/**
 * Makes the HTTP client of a server's streams.
 */
public class HttpStreamingServiceFactory implements StreamingServiceFactory {

    @Override
    public StreamingService create(String host, int port, boolean secure) {
        return new HttpStreamingService(host, port, secure);
    }
}
