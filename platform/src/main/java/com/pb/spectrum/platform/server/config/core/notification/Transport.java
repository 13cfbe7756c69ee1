/*
 * Holds the settings of one notification transport: the id it is stored under, a display name, the
 * server host and port, an optional login and a sender address. It does no checking itself;
 * NotificationConfigurationManagerImpl rejects a blank host or an out-of-range port and treats a
 * blank username as no login.
 */
package com.pb.spectrum.platform.server.config.core.notification;

/**
 * A way of sending notifications, with the server and account it uses.
 */
public abstract class Transport {

    private String id;
    private String name;
    private String hostname;
    /**
     * Defaults to 0, which the manager's port check rejects, so a transport must have its port
     * set.
     */
    private int port;
    private String username;
    private String password;
    private String fromAddress;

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

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }
}
