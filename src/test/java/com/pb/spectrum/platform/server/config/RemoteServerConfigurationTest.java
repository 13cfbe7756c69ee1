/*
 * Exercises the remote-server endpoints of the configuration REST API against a live peer. The
 * peer is a second platform server launched as a child JVM with its own ports, admin password,
 * server directory and an extra types file; the local server runs inside this JVM. Setup waits
 * until the peer answers its version endpoint, then imports and exposes an Echo service on it. The
 * tests that register the peer through the local API check what it brings in (stages, types,
 * database resources, a routed service, a lent job stage) and delete it again, so stageServers in
 * another test sees only the local server. send builds every Basic-authenticated request, and call
 * aims it at the local server with its own password.
 */
package com.pb.spectrum.platform.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.config.api.type.TypeConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

/** Remote servers over HTTP: a second server, started in a second JVM, is the remote peer. */
public class RemoteServerConfigurationTest {

    /**
     * Admin passwords. PASSWORD goes to the local server through a system property and
     * PEER_PASSWORD to the child JVM as a -D option; send authenticates as user admin with
     * whichever one it is given.
     */
    static final String PASSWORD = "test-admin-secret";
    static final String PEER_PASSWORD = "peer-admin-secret";
    /**
     * Shared by all tests and set once in start: the local Spring context, the peer process, the
     * local configuration base URL and the peer's HTTP port.
     */
    static ConfigurableApplicationContext context;
    static Process peer;
    static String base;
    static int peerPort;

    @BeforeAll
    static void start() throws Exception {
        // the peer runs in its own JVM: two server contexts cannot share one (VM-wide cache names)
        peerPort = freePort();
        // a type of the peer's own, from a types file on its class path only
        Path peerTypes = Files.createTempDirectory("remote-peer-types");
        // The beans file sits under spring/ in a temp directory that only the peer's class path
        // includes. It declares a type named uuid mapped to java.util.UUID, which the types test
        // expects to see locally while the peer is registered and to be gone after deletion.
        Files.createDirectories(peerTypes.resolve("spring"));
        Files.writeString(peerTypes.resolve("spring/spectrum-types-peer.xml"), "<beans xmlns=\"http://www.springframework.org/schema/beans\">"
                + "<bean class=\"com.g1.dcg.stage.DefaultComplexTypes\"><property name=\"specifications\"><list><bean class=\"com.g1.dcg.stage.TypeSpecification\">"
                + "<property name=\"name\" value=\"uuid\"/><property name=\"typeClassName\" value=\"java.util.UUID\"/></bean></list></property></bean></beans>");
        List<String> command = new ArrayList<String>();
        // Starts the child with the java executable of the JVM running the tests.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Passes this JVM's own input arguments on to the child; the options added after them give
        // the peer its own HTTP port, cluster port, password and server directory.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(Arrays.asList("-Dspectrum.http.port=" + peerPort, "-Dspectrum.hazelcast.port=" + freePort(),
                "-Dspectrum.admin.password=" + PEER_PASSWORD, "-Dg1.server.dir=" + Files.createTempDirectory("remote-peer"),
                "-cp", classPath() + File.pathSeparator + peerTypes, PlatformServer.class.getName()));
        // Merges stderr into stdout and sends both to a temp log file, so the child never blocks
        // on an unread pipe.
        peer = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(Files.createTempFile("remote-peer", ".log").toFile()).start();

        // The local server uses the same property keys the peer gets as -D options, set here in
        // this JVM before PlatformServer.start.
        int port = freePort();
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.admin.password", PASSWORD);
        context = PlatformServer.start();
        base = "http://localhost:" + port + "/managers/PlatformConfiguration";

        // Probe request for the peer's version endpoint, carrying the peer's Basic credentials.
        HttpRequest version = HttpRequest.newBuilder(URI.create("http://localhost:" + peerPort + "/managers/PlatformConfiguration/system/version"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PEER_PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .build();
        // Polls every 500 ms until the peer answers 200. i counts every attempt but is checked
        // only when send throws: a refused connection is swallowed until i exceeds 240 (about two
        // minutes of sleeps) or the peer process has exited, and then it is rethrown.
        for (int i = 0; ; i++) {
            try {
                if (HttpClient.newHttpClient().send(version, HttpResponse.BodyHandlers.ofString()).statusCode() == 200) {
                    break;
                }
            } catch (IOException e) {
                if (i > 240 || !peer.isAlive()) {
                    throw e;
                }
            }
            Thread.sleep(500);
        }
        // the peer offers a service that echoes its records
        String peerBase = "http://localhost:" + peerPort + "/managers/PlatformConfiguration";
        // Imports the Echo service definition from ServiceConfigurationTest.service onto the peer
        // through /dataflows/false. A failed assertion here aborts setup, so no test runs without
        // the service.
        assertEquals(200, send(peerBase, PEER_PASSWORD, "POST", "/dataflows/false", "application/xml", ServiceConfigurationTest.service("Echo")).statusCode());
        // Exposes Echo on the peer. The routed-service and lent-stage tests depend on it being
        // available.
        assertEquals(200, send(peerBase, PEER_PASSWORD, "PUT", "/dataflows/Echo/exposed", "application/json", "true").statusCode());
    }

    @AfterAll
    static void stop() {
        // Closes the local context first, then asks the child process to terminate; destroy does
        // not wait for it to exit.
        context.close();
        peer.destroy();
    }

    /** The JVM's class path and that of a launcher's own class loader. */
    static String classPath() throws Exception {
        // Starts from java.class.path and appends the URLs of every URLClassLoader in the chain
        // from this class's loader up to the root. Under a launcher that loads tests through its
        // own loader, those entries are missing from the system property. Each URL must be a file
        // URL, or Paths.get throws.
        StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader loader = RemoteServerConfigurationTest.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) loader).getURLs()) {
                    path.append(File.pathSeparator).append(Paths.get(url.toURI()));
                }
            }
        }
        return path.toString();
    }

    static int freePort() throws Exception {
        // Port 0 makes the OS pick an unused port. The socket is closed on return, so the port is
        // free at that moment but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Encodes admin:password as UTF-8 Base64 for Basic auth, sends no body when body is null, and
     * uses a fresh HttpClient for each call. It returns the reply as a string without checking the
     * status, so callers assert on it.
     */
    static HttpResponse<String> send(String url, String password, String method, String path, String type, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
                .header("Accept", "application/json, text/plain")
                .header("Content-Type", type)
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return send(base, PASSWORD, method, path, "application/json", body);
    }

    /**
     * Builds a remote-server JSON. A null id is omitted, as for a new server; a null password is
     * omitted, so the server keeps the stored one. For example, server(null, "peer", 8081, "p")
     * gives {"name":"peer","host":"localhost","port":8081,"username":"admin","password":"p"}.
     * Values are inserted unescaped.
     */
    static String server(String id, String name, int port, String password) {
        return "{" + (id == null ? "" : "\"id\":\"" + id + "\",") + "\"name\":\"" + name + "\",\"host\":\"localhost\",\"port\":" + port
                + ",\"username\":\"admin\"" + (password == null ? "" : ",\"password\":\"" + password + "\"") + "}";
    }

    @Test
    void addTestListUpdateRefreshAndDeleteARemoteServer() throws Exception {
        assertEquals(200, call("POST", "/remoteservers", server(null, "peer", peerPort, PEER_PASSWORD)).statusCode());
        // Registering the peer adds it as a server for a stage both sides offer, listed by name
        // beside the local server's id.
        assertEquals("[local, peer]", stageServers(), "the peer's stages are registered here");
        // A second registration under an existing name is refused with 500.
        assertEquals(500, call("POST", "/remoteservers", server(null, "peer", peerPort, PEER_PASSWORD)).statusCode(), "same name twice");
        HttpResponse<String> test = call("GET", "/remoteservers/test/peer", null);
        assertEquals(200, test.statusCode(), test.body());
        HttpResponse<String> list = call("GET", "/remoteservers", null);
        assertTrue(list.body().contains("\"name\":\"peer\"") && list.body().contains("\"port\":" + peerPort), list.body());
        HttpResponse<String> stored = call("GET", "/remoteservers/peer", null);
        // Reading a stored server returns its password as null rather than the value.
        assertTrue(stored.body().contains("\"password\":null"), stored.body());
        // Matching the whole body and replacing it with the group leaves only the id. The leading
        // .* is greedy, so with several id fields the last one wins.
        String id = stored.body().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");

        // the client sends no password back: the stored one stays for the same address
        assertEquals(200, call("PUT", "/remoteservers/peer", server(id, "peer2", peerPort, null)).statusCode());
        // Testing under the new name succeeds only because the stored peer password was kept when
        // the update sent none.
        assertEquals(200, call("GET", "/remoteservers/test/peer2", null).statusCode());
        // The rename removes the old name; it no longer resolves.
        assertEquals(404, call("GET", "/remoteservers/peer", null).statusCode());
        // Refresh re-registers the remote stages, now under the new name peer2.
        assertEquals(200, call("POST", "/remoteservers/refresh", null).statusCode());
        assertEquals("[local, peer2]", stageServers());

        assertEquals(200, call("DELETE", "/remoteservers/peer2", null).statusCode());
        // Deleting twice gives 404 the second time, so a missing name is reported rather than
        // ignored.
        assertEquals(404, call("DELETE", "/remoteservers/peer2", null).statusCode());
        assertFalse(call("GET", "/remoteservers", null).body().contains("peer2"));
        assertEquals("[local]", stageServers());
    }

    /** The servers a stage both servers have is registered from here, by id ("local") or name. */
    static String stageServers() {
        // Asks the stageRuntimeManager bean which servers provide the Read from Delimited File
        // stage. Remote servers map to their name and the local one to its id, and the sorted list
        // prints as, e.g., "[local, peer]".
        return context.getBean("stageRuntimeManager", StageRuntimeProvider.class).getServersForStage("Read from Delimited File").stream()
                .map(server -> server.isRemote() ? server.getName() : server.getId()).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    void aServiceOfTheRemoteServerRunsThere() throws Exception {
        assertEquals(200, call("POST", "/remoteservers", server(null, "routed", peerPort, PEER_PASSWORD)).statusCode());
        String id = call("GET", "/remoteservers/routed", null).body().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        // The product API sits beside the configuration API. Its metadata for Echo lists the
        // routed server and must not contain the peer's password.
        HttpResponse<String> metadata = send(base.replace("PlatformConfiguration", "ProductAPI"), PASSWORD, "GET", "/services/Echo", "application/json", null);
        assertTrue(metadata.body().contains("\"name\":\"routed\"") && !metadata.body().contains(PEER_PASSWORD), metadata.body());
        // Setting remoteServerId in the execute body runs Echo on the peer, using the id read back
        // after registration.
        HttpResponse<String> run = send(base.replace("PlatformConfiguration", "ProductAPI"), PASSWORD, "POST", "/services/Echo/execute", "application/json",
                "{\"inputData\":[{\"name\":\"Ann\",\"city\":\"Oslo\"},{\"name\":\"Bob\",\"city\":\"Rome\"}],\"remoteServerId\":\"" + id + "\"}");
        // Echo returns the records unchanged, but the expected string fixes the key order as city
        // before name, unlike the input.
        assertEquals("{\"error\":null,\"dataMap\":[{\"city\":\"Oslo\",\"name\":\"Ann\"},{\"city\":\"Rome\",\"name\":\"Bob\"}]}", run.body());
        assertEquals(200, call("DELETE", "/remoteservers/routed", null).statusCode());
    }

    /**
     * One-element JSON array holding a database pool for product Acme, module Geo, with maxActive
     * 2 and an in-memory Derby URL named after the pool.
     */
    static String pool(String name) {
        return "[{\"product\":\"Acme\",\"module\":\"Geo\",\"name\":\"" + name + "\",\"maxActive\":2,\"properties\":{\"url\":\"jdbc:derby:memory:" + name + "\"}}]";
    }

    @Test
    void theRemoteServersTypesAndDatabaseResourcesArriveAndGoAgainBesideTheLocalOnes() throws Exception {
        String names = "/resource/dbresources/Acme/Geo/names";
        // The local pool own exists before the peer is added, so the later lists show local and
        // remote entries side by side.
        assertEquals(200, call("POST", "/resource/dbresources", pool("own")).statusCode());
        assertEquals(200, call("POST", "/remoteservers", server(null, "stocked", peerPort, PEER_PASSWORD)).statusCode());
        TypeRuntimeManager types = context.getBean(TypeRuntimeManager.class);
        // The uuid type from the peer's types file now resolves locally to UUID and appears among
        // the type configurations.
        assertEquals(UUID.class, types.getTypeClass("uuid"));
        assertTrue(context.getBean(TypeConfigurationProvider.class).getTypeConfigurations().stream().anyMatch(t -> t.getName().equals("uuid")));
        // The peer has no pools yet, so only the local one is listed.
        assertEquals("[\"own\"]", call("GET", names, null).body());

        String peerBase = "http://localhost:" + peerPort + "/managers/PlatformConfiguration";
        // Creates the pool shared directly on the peer; it shows up locally only after the refresh
        // on the next line.
        assertEquals(200, send(peerBase, PEER_PASSWORD, "POST", "/resource/dbresources", "application/json", pool("shared")).statusCode());
        assertEquals(200, call("POST", "/remoteservers/refresh", null).statusCode());
        assertEquals("[\"own\",\"shared\"]", call("GET", names, null).body());
        // The remote pool's details are served locally, including its maxActive of 2.
        assertTrue(call("GET", "/resource/dbresources/Acme/Geo/shared", null).body().contains("\"maxActive\":2"));

        assertEquals(200, call("DELETE", "/remoteservers/stocked", null).statusCode());
        // Deleting the peer removes its pool and its uuid type, while the local pool and the
        // built-in string type remain.
        assertEquals("[\"own\"]", call("GET", names, null).body());
        assertEquals(null, types.getTypeDefinition("uuid"));
        assertEquals(String.class, types.getTypeClass("string"));
    }

    /** The peer's Echo service is a stage here only as the peer lends it: its records go there and back. */
    @Test
    void aJobRunsTheStageThePeerLendsAndWritesEveryRecordHere() throws Exception {
        assertEquals(200, call("POST", "/remoteservers", server(null, "lender", peerPort, PEER_PASSWORD)).statusCode());
        String id = call("GET", "/remoteservers/lender", null).body().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        Path dir = Files.createTempDirectory("lent");
        // Three input records, one per line with no header, read as the fields name and city.
        Files.writeString(dir.resolve("in.csv"), "Ann,Oslo\nBob,Rome\nCy,Lima\n");
        // Common tail closing each stage element (instance count, distribution, batch size),
        // appended after each stage's ports.
        String port = "<num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size></stage>";
        // Delimited-file settings with %s for the file name, so read and write share one location
        // format.
        String file = "<settings><delimited_file><location><path>" + dir + "/%s</path><protocol>file</protocol></location><fields>name,city</fields></delimited_file></settings><options/>";
        // Job Read, then Echo, then Write, linked by channels c1 and c2. The Echo stage's
        // server_id is the lender's id, which sends its records to the peer.
        String job = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><dataflow id=\"Lent-1\" name=\"Lent\" version=\"1\" type=\"Job\"><properties/><stages>"
                + "<stage id=\"s1\"><stage_name>Read from Delimited File</stage_name><label>Read</label>" + file.formatted("in.csv") + "<input_ports/>"
                + "<output_ports><output_port id=\"p1\"><name>out</name><channel>c1</channel></output_port><output_port id=\"p2\"><name>error_port</name></output_port></output_ports>" + port
                + "<stage id=\"s2\"><stage_name>Echo</stage_name><label>Echo</label><settings/><options/>"
                + "<input_ports><input_port id=\"p3\"><name>Input</name><channel>c1</channel></input_port></input_ports>"
                + "<output_ports><output_port id=\"p4\"><name>Output</name><channel>c2</channel></output_port></output_ports><server_id>" + id + "</server_id>" + port
                + "<stage id=\"s3\"><stage_name>Write to Delimited File</stage_name><label>Write</label>" + file.formatted("out.csv")
                + "<input_ports><input_port id=\"p5\"><name>in</name><channel>c2</channel></input_port></input_ports><output_ports/>" + port
                + "</stages><channels><channel id=\"c1\"/><channel id=\"c2\"/></channels><inputs/><outputs/><options/><reports/><notifications/><service_exposures/></dataflow>";
        // Imports through /dataflows/true, which this job needs; the peer's service was imported
        // through /dataflows/false.
        assertEquals(200, send(base, PASSWORD, "POST", "/dataflows/true", "application/xml", job).statusCode());
        assertEquals(200, call("PUT", "/dataflows/Lent/exposed", "true").statusCode());

        // Extracts jobId with the same greedy whole-body regex used for ids.
        String jobId = call("POST", "/jobs/submit/Lent", "{}").body().replaceAll(".*\"jobId\":\"([^\"]+)\".*", "$1");
        String status = "";
        // Polls up to 100 times at 100 ms intervals (about 10 seconds) until the status reads
        // succeeded or failed.
        for (int i = 0; i < 100 && !status.matches(".*\"status\":\"(succeeded|failed).*"); i++) {
            Thread.sleep(100);
            status = call("GET", "/jobs/" + jobId + "/status", null).body();
        }
        // recordsSucceeded must equal the 3 input lines.
        assertTrue(status.contains("\"status\":\"succeeded\"") && status.contains("\"recordsSucceeded\":3"), status);
        // The output file holds every record, in input order, after the round trip through the
        // peer.
        assertEquals(List.of("Ann,Oslo", "Bob,Rome", "Cy,Lima"), Files.readAllLines(dir.resolve("out.csv")));
        assertEquals(200, call("DELETE", "/remoteservers/lender", null).statusCode());
    }

    @Test
    void testingAnUnreachableServerOrAWrongPasswordFails() throws Exception {
        // Nothing listens on a freshly freed port, so the test endpoint fails with 500 and the
        // errorTestingRemoteServer key.
        HttpResponse<String> unreachable = call("POST", "/remoteservers/test", server(null, "gone", freePort(), "x"));
        assertEquals(500, unreachable.statusCode());
        assertTrue(unreachable.body().contains("errorTestingRemoteServer"), unreachable.body());
        // With a wrong password the peer refuses, and the 401 appears in the local error body.
        HttpResponse<String> refused = call("POST", "/remoteservers/test", server(null, "peer", peerPort, "wrong"));
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("401"), refused.body());
        // Adding an unreachable server fails too, and nothing is stored under its name.
        assertEquals(500, call("POST", "/remoteservers", server(null, "gone", freePort(), "x")).statusCode());
        assertFalse(call("GET", "/remoteservers", null).body().contains("gone"));
    }
}
