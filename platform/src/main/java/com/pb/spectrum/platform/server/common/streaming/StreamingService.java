package com.pb.spectrum.platform.server.common.streaming;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Client of another server's streams (the esclient streams): getStream opens a stream to read,
 * postStream one to write, each by its path. Requests carry the authorization set here.
 */
public interface StreamingService {

    /** The value of the Authorization header of the requests. */
    void setAuthString(String authString);

    URLConnection getStream(String path) throws IOException;

    URLConnection postStream(String path) throws IOException;
}
