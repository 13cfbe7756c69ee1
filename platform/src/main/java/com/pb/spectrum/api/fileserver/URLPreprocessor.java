package com.pb.spectrum.api.fileserver;

import java.io.IOException;
import java.net.URL;

/** Turns a URL that names a configured connection into one that can be connected to. */
public interface URLPreprocessor {
	URL preprocessUrl(URL url) throws IOException;
}
