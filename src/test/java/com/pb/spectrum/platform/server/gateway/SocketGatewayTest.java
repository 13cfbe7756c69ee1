/*
 * Starts a platform server with the socket-gateway Spring profile, then registers and exposes a
 * service dataflow named Echo through the HTTP configuration API. It then talks to the gateway by
 * Java object serialization over a plain TCP socket. The static start method sets every system
 * property before the server starts, because the server reads its ports, admin password and
 * profile at start. Both tests share that one server and the gateway port it records. Each test
 * sends a ServiceRequest with two rows and checks the deserialized ServiceResponse.
 */
package com.pb.spectrum.platform.server.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;
import com.pb.spectrum.platform.server.config.ServiceConfigurationTest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * A service dataflow exposed over REST and run through the socket gateway: serialized service
 * requests over TCP, signed in from the request context.
 */
public class SocketGatewayTest {

    static final String PASSWORD = "gateway-admin-secret";
    static ConfigurableApplicationContext context;
    static int gatewayPort;

    @BeforeAll
    static void start() throws Exception {
        // Both ports are chosen before the server starts, because the server takes them from
        // system properties only at start.
        int httpPort = freePort();
        gatewayPort = freePort();
        System.setProperty("spectrum.http.port", Integer.toString(httpPort));
        System.setProperty("spectrum.admin.password", PASSWORD);
        System.setProperty("spectrum.gateway.port", Integer.toString(gatewayPort));
        // stop clears this profile again, so later test classes in the same JVM start without the
        // gateway.
        System.setProperty("spring.profiles.active", "socket-gateway");
        context = PlatformServer.start();
        String server = "http://localhost:" + httpPort + "/managers/PlatformConfiguration/dataflows/";
        // The definition is posted to a path ending in false, and then Echo is marked exposed.
        // Each call must answer 200, or the class fails before any test sends a request.
        assertEquals(200, call("POST", server + "false", "application/xml", ServiceConfigurationTest.service("Echo")));
        assertEquals(200, call("PUT", server + "Echo/exposed", "application/json", "true"));
    }

    @AfterAll
    static void stop() {
        System.clearProperty("spring.profiles.active");
        System.clearProperty("spectrum.gateway.port");
        context.close();
    }

    /**
     * Binding port 0 lets the operating system pick a free port. The socket is closed on return so
     * the server can bind that port later.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Signs in with HTTP Basic as admin and returns only the status code. The response body is
     * read as a string but not returned.
     */
    static int call(String method, String uri, String type, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(uri)).header("Content-Type", type)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    static ServiceRequest request(String password) {
        DefaultDataMapFactory factory = new DefaultDataMapFactory();
        ServiceRequest request = new ServiceRequest();
        request.setServiceName("Echo");
        request.setContext("account.id", "admin");
        request.setContext("account.password", password);
        // The rows go in a mutable list in the order Ann, then Bob. The success test compares the
        // response rows to equal maps in that same order.
        request.setDataMaps(new ArrayList<DataMap>(Arrays.asList(factory.create(row("Ann", "Oslo")), factory.create(row("Bob", "Rome")))));
        return request;
    }

    static Map<String, Object> row(String name, String city) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("name", name);
        row.put("city", city);
        return row;
    }

    static ServiceResponse send(ServiceRequest request) throws Exception {
        try (Socket socket = new Socket("localhost", gatewayPort)) {
            // The request is flushed before any reply is read. The ObjectInputStream is created
            // only after writing, because its constructor blocks until it reads the stream header
            // the gateway sends back.
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(request);
            out.flush();
            return (ServiceResponse) new ObjectInputStream(socket.getInputStream()).readObject();
        }
    }

    @Test
    void serviceRunsTwoRecordsOverTcp() throws Exception {
        ServiceResponse response = send(request(PASSWORD));
        // A null error plus equal rows in the same order means the service returned both records
        // as sent.
        assertEquals(null, response.getError());
        assertEquals(Arrays.asList(row("Ann", "Oslo"), row("Bob", "Rome")), response.getDataMaps());
    }

    @Test
    void wrongPasswordGetsAnErrorAndNoRows() throws Exception {
        ServiceResponse response = send(request("wrong"));
        // The message must match exactly. The data map list must exist and be empty, so a refused
        // sign-in still returns a response object rather than failing the read.
        assertEquals("Bad credentials", response.getError());
        assertTrue(response.getDataMaps().isEmpty());
    }
}
