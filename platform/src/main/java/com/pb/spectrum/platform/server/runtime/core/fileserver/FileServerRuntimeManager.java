package com.pb.spectrum.platform.server.runtime.core.fileserver;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileServer;

/**
 * Finds the file server for a URL among the platform's servers and those deployed CARs declare
 * with {@code @StreamServer}, also trying each server's preprocessUrl.
 */
public class FileServerRuntimeManager {

    private static final Map<String, FileServer> deployedServers = new ConcurrentHashMap<>();

    private List<FileServer> fileServers = new ArrayList<>();

    public void setFileServers(List<FileServer> fileServers) {
        this.fileServers = fileServers;
    }

    /** Adds a file server a deployed CAR declares, under its stream server name. */
    public static void register(String name, FileServer fileServer) {
        deployedServers.put(name, fileServer);
    }

    public static void unregister(String name) {
        deployedServers.remove(name);
    }

    /** The platform's servers and the deployed ones. */
    public List<FileServer> getFileServers() {
        return servers();
    }

    private List<FileServer> servers() {
        List<FileServer> all = new ArrayList<>(fileServers);
        all.addAll(deployedServers.values());
        return all;
    }

    /** The server that handles the URL; IOException if none does. */
    public FileServer getFileServer(URL url) throws IOException {
        List<FileServer> servers = servers();
        for (FileServer server : servers) {
            if (server.accepts(url)) {
                return server;
            }
        }
        for (FileServer server : servers) {
            URL rewritten = rewrite(server, url);
            if (rewritten != null && server.accepts(rewritten)) {
                return server;
            }
        }
        throw new IOException("No file server accepts URL: " + url);
    }

    /** The URL as the server that handles it will open it; unchanged if no server rewrites it. */
    public URL preprocessUrl(URL url) throws IOException {
        for (FileServer server : servers()) {
            if (server.accepts(url)) {
                return server.preprocessUrl(url);
            }
        }
        for (FileServer server : servers()) {
            URL rewritten = rewrite(server, url);
            if (rewritten != null && server.accepts(rewritten)) {
                return rewritten;
            }
        }
        return url;
    }

    /** The items of a directory, for the FileBrowser stages use. */
    public List<DirectoryItem> findDirectoryItems(String url, String dirname, String filenamePattern) throws IOException {
        URL u = new URL(url);
        FileServer server = getFileServer(u);
        return server.findDirectoryItems(server.preprocessUrl(u), dirname, filenamePattern);
    }

    private static URL rewrite(FileServer server, URL url) throws IOException {
        try {
            URL rewritten = server.preprocessUrl(url);
            return rewritten != null && !rewritten.toString().equals(url.toString()) ? rewritten : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
