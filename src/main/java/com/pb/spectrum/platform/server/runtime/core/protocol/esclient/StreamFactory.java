package com.pb.spectrum.platform.server.runtime.core.protocol.esclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Opens the two ends of the client stream an esclient URL names.
 */
public interface StreamFactory {

    InputStream createInputStream(URL esclientUrl) throws IOException;

    OutputStream createOutputStream(URL esclientUrl) throws IOException;
}
