/*
 * Turns the file servers known to a FileServerRuntimeManager into descriptors and directory
 * listings. Listing describes every server and drops those without a StreamServer annotation.
 * Lookups by URL and browsing go through the manager's getFileServer, then hand that server's
 * preprocessed URL to its findDirectoryItems or administrativeFindDirectoryItems. The manager must
 * be set through the setter before any other call, since every method reads it.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerDescriptor;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;

/**
 * Browses the file servers of the FileServerRuntimeManager. A server is described by its
 * {@code @StreamServer}: its name, the URL scheme it serves and its label key.
 */
public class FileServerRuntimeProviderImpl implements FileServerRuntimeProvider {

    /**
     * Set only through the setter and null until then; each public method dereferences it without
     * a check.
     */
    private FileServerRuntimeManager fileServerRuntimeManager;

    public void setFileServerRuntimeManager(FileServerRuntimeManager fileServerRuntimeManager) {
        this.fileServerRuntimeManager = fileServerRuntimeManager;
    }

    public Collection<FileServerDescriptor> listFileServers() {
        List<FileServerDescriptor> descriptors = new ArrayList<>();
        for (FileServer server : fileServerRuntimeManager.getFileServers()) {
            FileServerDescriptor descriptor = describe(server);
            if (descriptor != null) {
                descriptors.add(descriptor);
            }
        }
        return descriptors;
    }

    /**
     * Returns null in two cases: when no server accepts the URL, because the manager's IOException
     * is swallowed here, and when the accepting server's class carries no StreamServer annotation.
     */
    public FileServerDescriptor getFileServerDescriptor(URL url) {
        try {
            return describe(fileServerRuntimeManager.getFileServer(url));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A malformed rootUrl (MalformedURLException is an IOException) and a URL no server accepts
     * both surface as UncheckedIOException. The root URL is preprocessed by the chosen server
     * before path and pattern are applied.
     */
    public List<DirectoryItem> findDirectoryItems(String rootUrl, String path, String pattern) {
        try {
            URL url = new URL(rootUrl);
            FileServer server = fileServerRuntimeManager.getFileServer(url);
            return server.findDirectoryItems(server.preprocessUrl(url), path, pattern);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Same lookup and error handling as findDirectoryItems, but calls the server's administrative
     * listing instead.
     */
    public List<DirectoryItem> administrativeFindDirectoryItems(String rootUrl, String path, String pattern) {
        try {
            URL url = new URL(rootUrl);
            FileServer server = fileServerRuntimeManager.getFileServer(url);
            return server.administrativeFindDirectoryItems(server.preprocessUrl(url), path, pattern);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the annotation from the server's concrete class; a server whose class lacks it gets no
     * descriptor.
     */
    private static FileServerDescriptor describe(FileServer server) {
        StreamServer streamServer = server.getClass().getAnnotation(StreamServer.class);
        return streamServer == null ? null : new FileServerDescriptor(streamServer.name(), streamServer.name(), streamServer.label());
    }
}
