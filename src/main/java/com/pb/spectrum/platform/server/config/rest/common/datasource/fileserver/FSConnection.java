package com.pb.spectrum.platform.server.config.rest.common.datasource.fileserver;

/**
 * A file server connection as the data source views show it.
 */
public class FSConnection {

    private String id;
    private String name;
    private String url;

    public FSConnection() {
    }

    public FSConnection(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
