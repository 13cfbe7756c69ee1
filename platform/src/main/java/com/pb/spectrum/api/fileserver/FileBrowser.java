package com.pb.spectrum.api.fileserver;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/** Lets stages list the files of a file server location. */
public interface FileBrowser {
	List<DirectoryItem> findDirectoryItems(URL url, String dirname, String filenamePattern) throws IOException;

	List<DirectoryItem> administrativeFindDirectoryItems(URL url, String dirname, String filenamePattern) throws IOException;
}
