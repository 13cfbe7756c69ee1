package com.pb.spectrum.api.fileserver;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/** Reads, writes and lists the files of the URLs it accepts. */
public interface FileServer {
	boolean accepts(URL url);

	void testConnection(URL url) throws IOException;

	/** The items of a directory whose names match the wildcard, as the current user may see them. */
	List<DirectoryItem> findDirectoryItems(URL url, String dirname, String filenamePattern) throws IOException;

	/** The same, without the restrictions that apply to users. */
	List<DirectoryItem> administrativeFindDirectoryItems(URL url, String dirname, String filenamePattern) throws IOException;

	StreamConnection getStreamConnection(URL url) throws IOException;

	/** The URL that can actually be connected to, for a URL that names a configured connection. */
	URL preprocessUrl(URL url) throws IOException;
}
