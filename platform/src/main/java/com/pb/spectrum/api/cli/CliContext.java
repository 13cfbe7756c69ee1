/*
 * The shell's one session with a server: where it is and who signs in, set by the connect
 * command and read by every command that calls the server.
 */
package com.pb.spectrum.api.cli;

import org.springframework.stereotype.Component;

@Component
public class CliContext {
    private String hostname;
    private int port;
    private boolean secured;
    private String username;
    private String password;
    private RESTConnection connection;

    public void connect(String hostname, int port, boolean secured, String username, String password) {
        this.hostname = hostname;
        this.port = port;
        this.secured = secured;
        this.username = username;
        this.password = password;
        this.connection = new RESTConnection(hostname, port, secured, username, password);
    }

    public RESTConnection getConnection() throws CliException {
        if (connection == null) {
            throw new CliException("Not connected to a server: use the connect command first");
        }
        return connection;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecured() {
        return secured;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
