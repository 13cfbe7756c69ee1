package com.pb.spectrum.platform.server.common.remote;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A remote platform server: its address, credentials and options.
 */
public class RemoteServer extends ServerDefinition {

    private static final long serialVersionUID = 1L;

    private String host;
    private int port;
    private String username;
    private String password;
    private int microbatchSize;
    private int connectionTimeout;
    private boolean secure;
    private String version;

    public RemoteServer() {
    }

    public RemoteServer(String id, String name) {
        super(id, name);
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** Never written to JSON: stage and service metadata carry the remote server. */
    @JsonIgnore
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMicrobatchSize() {
        return microbatchSize;
    }

    public void setMicrobatchSize(int microbatchSize) {
        this.microbatchSize = microbatchSize;
    }

    /** Connection timeout in seconds; 0 means none. */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /** Platform version of the remote server, as reported when it was last contacted. */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    /** Base URL of the server, e.g. http://host:8080. */
    public String getBaseUrl() {
        return (secure ? "https" : "http") + "://" + host + ":" + port;
    }
}
