package com.pb.spectrum.platform.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.pb.spectrum.platform.server.PlatformServer;

/** Remote servers over HTTP: a second server in the same JVM is the remote peer. */
public class RemoteServerConfigurationTest {

    static final String PASSWORD = "test-admin-secret";
    static final String PEER_PASSWORD = "peer-admin-secret";
    static ConfigurableApplicationContext context;
    static ConfigurableApplicationContext peer;
    static String base;
    static int peerPort;

    @BeforeAll
    static void start() throws Exception {
        peerPort = freePort();
        System.setProperty("spectrum.http.port", Integer.toString(peerPort));
        System.setProperty("spectrum.hazelcast.port", Integer.toString(freePort()));
        System.setProperty("spectrum.admin.password", PEER_PASSWORD);
        System.setProperty("g1.server.dir", Files.createTempDirectory("remote-peer").toString());
        peer = PlatformServer.start();
        int port = freePort();
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.hazelcast.port", Integer.toString(freePort()));
        System.setProperty("spectrum.admin.password", PASSWORD);
        System.setProperty("g1.server.dir", Files.createTempDirectory("remote-server").toString());
        context = PlatformServer.start();
        base = "http://localhost:" + port + "/managers/PlatformConfiguration";
    }

    @AfterAll
    static void stop() {
        context.close();
        peer.close();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Accept", "application/json, text/plain")
                .header("Content-Type", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String server(String id, String name, int port, String password) {
        return "{" + (id == null ? "" : "\"id\":\"" + id + "\",") + "\"name\":\"" + name + "\",\"host\":\"localhost\",\"port\":" + port
                + ",\"username\":\"admin\"" + (password == null ? "" : ",\"password\":\"" + password + "\"") + "}";
    }

    @Test
    void addTestListUpdateRefreshAndDeleteARemoteServer() throws Exception {
        assertEquals(200, call("POST", "/remoteservers", server(null, "peer", peerPort, PEER_PASSWORD)).statusCode());
        assertEquals(500, call("POST", "/remoteservers", server(null, "peer", peerPort, PEER_PASSWORD)).statusCode(), "same name twice");
        HttpResponse<String> test = call("GET", "/remoteservers/test/peer", null);
        assertEquals(200, test.statusCode(), test.body());
        HttpResponse<String> list = call("GET", "/remoteservers", null);
        assertTrue(list.body().contains("\"name\":\"peer\"") && list.body().contains("\"port\":" + peerPort), list.body());
        HttpResponse<String> stored = call("GET", "/remoteservers/peer", null);
        assertTrue(stored.body().contains("\"password\":null"), stored.body());
        String id = stored.body().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");

        // the client sends no password back: the stored one stays for the same address
        assertEquals(200, call("PUT", "/remoteservers/peer", server(id, "peer2", peerPort, null)).statusCode());
        assertEquals(200, call("GET", "/remoteservers/test/peer2", null).statusCode());
        assertEquals(404, call("GET", "/remoteservers/peer", null).statusCode());
        assertEquals(200, call("POST", "/remoteservers/refresh", null).statusCode());

        assertEquals(200, call("DELETE", "/remoteservers/peer2", null).statusCode());
        assertEquals(404, call("DELETE", "/remoteservers/peer2", null).statusCode());
        assertFalse(call("GET", "/remoteservers", null).body().contains("peer2"));
    }

    @Test
    void testingAnUnreachableServerOrAWrongPasswordFails() throws Exception {
        HttpResponse<String> unreachable = call("POST", "/remoteservers/test", server(null, "gone", freePort(), "x"));
        assertEquals(500, unreachable.statusCode());
        assertTrue(unreachable.body().contains("errorTestingRemoteServer"), unreachable.body());
        HttpResponse<String> refused = call("POST", "/remoteservers/test", server(null, "peer", peerPort, "wrong"));
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("401"), refused.body());
        assertEquals(500, call("POST", "/remoteservers", server(null, "gone", freePort(), "x")).statusCode());
        assertFalse(call("GET", "/remoteservers", null).body().contains("gone"));
    }
}
