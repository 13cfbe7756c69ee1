/*
 * Holds a remote server's id, display name, host, port and secure flag as a mutable bean, with no
 * credentials among its fields. Jackson can build it through the no-argument constructor and
 * setters, while the full constructor fills every field at once. As a Securable it reports the id
 * as its identifier and a fixed type string, and @JsonIgnore keeps both out of the JSON form.
 */
package com.pb.spectrum.platform.server.config.rest.managers.remote;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pb.spectrum.api.security.Securable;

import java.io.Serializable;

/**
 * A remote server as listed: where it is, without its credentials.
 */
public class RemoteServerDescriptor extends Securable {

    private String id;
    private String name;
    private String host;
    private int port;
    private boolean secure;

    public RemoteServerDescriptor() {
    }

    public RemoteServerDescriptor(String id, String name, String host, int port, boolean secure) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.secure = secure;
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

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * The Securable identity is the id field alone, so a null id gives a null identifier.
     */
    @Override
    @JsonIgnore
    public Serializable getIdentifier() {
        return id;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return "Platform.Remote Server";
    }
}
