package com.pb.spectrum.platform.server.config.core.fileserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.pb.spectrum.api.fileserver.FileServerMetadata;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;

/**
 * The file servers, kept in memory: the server's own file system (the local file server at
 * esfile://localhost) and the file server connections set in the server's wiring, found by name.
 */
public class FileServerConfigurationManagerImpl implements FileServerConfigurationManager {

    private final FileServerConnection defaultConnection = new FileServerConnection("server", "Server", "esfile://localhost");
    private final List<FileServerConnection> connections = new ArrayList<>();

    public synchronized void setFileServerConnections(List<FileServerConnection> fileServerConnections) {
        connections.clear();
        connections.addAll(fileServerConnections);
    }

    public FileServerConnection getDefaultConnection() {
        return defaultConnection;
    }

    public synchronized Collection<FileServerConnection> getAllFileServerConnections() {
        return new ArrayList<>(connections);
    }

    public synchronized FileServerMetadata getFileServerMetadata(String name) {
        for (FileServerConnection connection : connections) {
            if (connection.getName().equals(name)) {
                return connection::getUrl;
            }
        }
        return null;
    }
}
