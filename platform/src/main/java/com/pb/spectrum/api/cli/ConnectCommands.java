/*
 * The connect command: tells the shell which server to call and as whom.
 */
package com.pb.spectrum.api.cli;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class ConnectCommands implements CommandMarker {
    /**
     * Set by Spring through setContext; it is shared with every command that calls the server.
     */
    private CliContext context;

    @Autowired
    public void setContext(CliContext context) {
        this.context = context;
    }

    @CliCommand(value = "connect", help = "Sets the server that the commands call and the user they sign in as")
    public String connect(@CliOption(key = {"h", "host"}, unspecifiedDefaultValue = "localhost:8080", help = "Server as host:port") String host,
                          @CliOption(key = {"u", "userName"}, mandatory = true, help = "User name") String userName,
                          @CliOption(key = {"p", "password"}, mandatory = true, help = "Password") String password,
                          @CliOption(key = {"s", "secured"}, unspecifiedDefaultValue = "false", specifiedDefaultValue = "true", help = "Use HTTPS") boolean secured) {
        // The host is split at the last colon, so "db:9090" gives host "db" and port 9090. Text
        // with no colon keeps the whole string as the host and uses 8080.
        int colon = host.lastIndexOf(':');
        String hostname = colon < 0 ? host : host.substring(0, colon);
        int port;
        try {
            port = colon < 0 ? 8080 : Integer.parseInt(host.substring(colon + 1));
        } catch (NumberFormatException e) {
            // A bad port, including an empty one as in "db:", returns a message instead of
            // throwing, and the context stays unchanged.
            return "Invalid port in " + host;
        }
        // This replaces any earlier connection, since CliContext.connect overwrites every field
        // and makes a new RESTConnection.
        context.connect(hostname, port, secured, userName, password);
        // The reply shows scheme, host, port and user, but not the password.
        return "Connection set to " + (secured ? "https://" : "http://") + hostname + ":" + port + " as " + userName;
    }
}
