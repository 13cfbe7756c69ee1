package com.pb.spectrum.platform.server.common.security;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A signed-in session with another platform server over HTTP(S). login checks the account
 * against the server's login resource; the session then authorizes each request with the
 * account's Basic credentials (getAuthorizationHeaderString) until logout.
 */
public class RemoteSpectrumHttpSession {

    private static final String SECURITY_PATH = "/managers/PlatformConfiguration/security/";

    private final String baseUrl;
    private String authorization;

    public RemoteSpectrumHttpSession(String host, int port, boolean secure) {
        this.baseUrl = (secure ? "https" : "http") + "://" + host + ":" + port;
    }

    public void login(String username, String password) throws IOException {
        String credentials = username + ":" + (password != null ? password : "");
        String header = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        call("login", header);
        this.authorization = header;
    }

    /** The value of the Authorization header for requests in this session. */
    public String getAuthorizationHeaderString() {
        if (authorization == null) {
            throw new IllegalStateException("Not logged in to " + baseUrl);
        }
        return authorization;
    }

    public void logout() {
        if (authorization == null) {
            return;
        }
        try {
            call("logout", authorization);
        } catch (IOException e) {
            // the session ends here whether or not the server heard of it
        } finally {
            authorization = null;
        }
    }

    private void call(String resource, String header) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + SECURITY_PATH + resource).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", header);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Remote server " + baseUrl + " refused " + resource + ": HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
