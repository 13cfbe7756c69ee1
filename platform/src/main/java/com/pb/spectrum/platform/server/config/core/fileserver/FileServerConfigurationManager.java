package com.pb.spectrum.platform.server.config.core.fileserver;

import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;

import java.util.Collection;

/**
 * The configured file servers: the server's own (default) and the others.
 */
public interface FileServerConfigurationManager extends FileServerConfigurationProvider {

    /** The server's own file system. */
    FileServerConnection getDefaultConnection();

    Collection<FileServerConnection> getAllFileServerConnections();
}
