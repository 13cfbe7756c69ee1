/*
 * Plain holder of one file server's id, name and URL. It has a no-argument constructor with
 * setters, so it can be filled field by field, and a three-argument constructor to build it whole.
 * The URL stays a string and is never parsed here.
 */
package com.pb.spectrum.platform.server.config.api.fileserver;

/**
 * A configured file server: its id, name and URL.
 */
public class FileServerConnection {

    private String id;
    private String name;
    private String url;

    public FileServerConnection() {
    }

    public FileServerConnection(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
