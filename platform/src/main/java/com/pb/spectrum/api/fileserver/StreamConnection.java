package com.pb.spectrum.api.fileserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** An open location that can be read or written as a stream. */
public interface StreamConnection {
	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream(boolean append) throws IOException;

	URL getUrl() throws IOException;
}
