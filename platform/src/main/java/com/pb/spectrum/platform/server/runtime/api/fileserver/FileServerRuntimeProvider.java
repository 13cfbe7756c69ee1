package com.pb.spectrum.platform.server.runtime.api.fileserver;

import com.pb.spectrum.api.fileserver.DirectoryItem;

import java.net.URL;
import java.util.Collection;
import java.util.List;

/**
 * Browsing of file servers. findDirectoryItems keeps to the mounts the server allows;
 * administrativeFindDirectoryItems does not.
 */
public interface FileServerRuntimeProvider {

    Collection<FileServerDescriptor> listFileServers();

    /** The kind of file server that serves the URL, or null. */
    FileServerDescriptor getFileServerDescriptor(URL url);

    /** The items of the folder at path below the root URL whose names match the pattern. */
    List<DirectoryItem> findDirectoryItems(String rootUrl, String path, String pattern);

    List<DirectoryItem> administrativeFindDirectoryItems(String rootUrl, String path, String pattern);
}
