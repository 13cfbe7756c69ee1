package com.pb.spectrum.platform.server.config.api.webview;

/**
 * A server a service can be routed to, as the web views list it.
 */
public class RemoteServer {

    private String id;
    private String name;

    public RemoteServer() {
    }

    public RemoteServer(String id, String name) {
        this.id = id;
        this.name = name;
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
}
