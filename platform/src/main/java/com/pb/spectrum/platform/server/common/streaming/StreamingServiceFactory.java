package com.pb.spectrum.platform.server.common.streaming;

/**
 * Makes the streaming client for a server.
 */
public interface StreamingServiceFactory {

    StreamingService create(String host, int port, boolean secure);
}
