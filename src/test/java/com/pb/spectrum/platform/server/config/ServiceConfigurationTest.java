/*
 * Starts the platform server once on a free port with a fixed admin password, imports an Echo
 * service dataflow and exposes it, then drives it through authenticated HTTP calls. The static
 * context and server URL are shared by every test, so start must finish before any call, and state
 * such as option values stays in place from one test to the next. The tests cover listing and
 * running the service, a CSV preview, option updates, run history and the refusal of unknown
 * names. The last test uses a ServicePool directly, without the server.
 */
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.PooledDataflowProcessFactory;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServicePool;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServicePoolConfig;

/**
 * A service dataflow (input, a pass-through stage, output) imported and exposed over REST, then
 * run, previewed, configured and logged through the started server.
 */
public class ServiceConfigurationTest {

    static final String PASSWORD = "service-admin-secret";
    static final String TWO_RECORDS = "{\"inputData\":[{\"name\":\"Ann\",\"city\":\"Oslo\"},{\"name\":\"Bob\",\"city\":\"Rome\"}]}";
    static ConfigurableApplicationContext context;
    static String server;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port, and the socket is closed again at once so
        // that the server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The port and password are set as system properties before start, and call()
        // authenticates with the same password.
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.admin.password", PASSWORD);
        context = PlatformServer.start();
        server = "http://localhost:" + port + "/managers/";
        // Both setup steps assert 200, so a failed import or expose stops the whole class before
        // any test runs.
        assertEquals(200, call("POST", "PlatformConfiguration/dataflows/false", "application/xml", service("Echo")).statusCode());
        // Exposing Echo is what makes it appear in the ProductAPI listing and lets it be executed.
        assertEquals(200, call("PUT", "PlatformConfiguration/dataflows/Echo/exposed", "application/json", "true").statusCode());
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Builds the service XML: an input with the string fields name and city sends records on
     * channel c1 to a Pass Through stage, whose output goes on c2 to an output with the same
     * fields. It also declares one string option, Greeting, with the default Hello. The dataflow
     * id is the name plus "-1".
     */
    public static String service(String name) {
        // The same two fields are used for both the input and the output schema, so records pass
        // through unchanged.
        String schema = "<field name=\"name\"><concrete_type name=\"string\"/></field><field name=\"city\"><concrete_type name=\"string\"/></field>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<dataflow id=\"" + name + "-1\" name=\"" + name + "\" version=\"1\" type=\"Service\"><properties/>"
                + "<stages><stage id=\"s1\"><stage_name>Pass Through</stage_name><label>Copy</label><settings/><options/>"
                + "<input_ports><input_port id=\"p3\"><name>in</name><channel>c1</channel></input_port></input_ports>"
                + "<output_ports><output_port id=\"p4\"><name>out</name><channel>c2</channel></output_port></output_ports>"
                + "<num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size></stage></stages>"
                + "<channels><channel id=\"c1\"/><channel id=\"c2\"/></channels>"
                + "<inputs><input id=\"in1\"><label>Input</label><schema name=\"Input\">" + schema + "</schema>"
                + "<output_port id=\"p1\"><name>out</name><channel>c1</channel></output_port></input></inputs>"
                + "<outputs><output id=\"out1\"><label>Output</label><schema name=\"Output\">" + schema + "</schema>"
                + "<input_port id=\"p2\"><name>in</name><channel>c2</channel></input_port></output></outputs>"
                + "<options><dataflow_option><option><name>Greeting</name><type>string</type><label>Greeting</label>"
                + "<default_value>Hello</default_value></option></dataflow_option></options></dataflow>";
    }

    /**
     * Prefixes the path with the server URL and always sends an Accept JSON header and Basic
     * credentials for admin. A null body sends no body, and a null type leaves out Content-Type.
     * The status is not checked here; callers assert it.
     */
    static HttpResponse<String> call(String method, String path, String type, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server + path)).header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (type != null) {
            request.header("Content-Type", type);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void exposedServiceIsListedAndRunsTwoRecords() throws Exception {
        // The listing is matched exactly because Echo is the only imported service.
        assertEquals("[{\"name\":\"Echo\"}]", call("GET", "ProductAPI/services", null, null).body());
        String metadata = call("GET", "ProductAPI/services/Echo", null, null).body();
        assertTrue(metadata.contains("\"service\":true") && metadata.contains("\"input_ports\":[{\"name\":\"Input\"")
                && metadata.contains("\"optionValues\":{\"Greeting\":"), metadata);

        HttpResponse<String> run = call("POST", "ProductAPI/services/Echo/execute", "application/json", TWO_RECORDS);
        assertEquals(200, run.statusCode(), run.body());
        // The records keep their input order (Ann, then Bob), but within each record the fields
        // come back as city before name, not in the order they were sent.
        assertEquals("{\"error\":null,\"dataMap\":[{\"city\":\"Oslo\",\"name\":\"Ann\"},{\"city\":\"Rome\",\"name\":\"Bob\"}]}", run.body());
    }

    @Test
    void previewRunsTheServiceOnRecordsReadFromCsv() throws Exception {
        // The CSV header matches the schema fields, and the parsed response body is passed
        // unchanged as the preview request.
        HttpResponse<String> parsed = call("POST", "PlatformConfiguration/servicepreview/parse/file?serviceName=Echo",
                "application/octet-stream", "name,city\nAnn,Oslo\nBob,Rome\n");
        assertEquals(200, parsed.statusCode(), parsed.body());
        HttpResponse<String> preview = call("POST", "PlatformConfiguration/servicepreview/Echo", "application/json", parsed.body());
        assertEquals("[{\"city\":\"Oslo\",\"name\":\"Ann\"},{\"city\":\"Rome\",\"name\":\"Bob\"}]", preview.body());

        // A header whose columns are not in the schema is refused with 422 and a headerMisMatch
        // flag.
        HttpResponse<String> mismatch = call("POST", "PlatformConfiguration/servicepreview/parse/file?serviceName=Echo",
                "application/octet-stream", "zip,street\n1,Main\n");
        assertEquals(422, mismatch.statusCode());
        assertTrue(mismatch.body().contains("\"headerMisMatch\":true"), mismatch.body());
    }

    @Test
    void serviceOptionsRoundTrip() throws Exception {
        // Greeting is set in two ways: a single value posted as plain text, then a PUT of a JSON
        // list of option and currentValue pairs. Each read that follows returns only the latest
        // value.
        assertEquals(200, call("POST", "PlatformConfiguration/serviceoptions/Echo/options/Greeting", "text/plain", "Hi").statusCode());
        assertEquals("[{\"name\":\"Greeting\",\"value\":\"Hi\"}]", call("GET", "ProductAPI/serviceoptions/Echo/options", null, null).body());
        assertEquals(204, call("PUT", "PlatformConfiguration/services/Echo/options", "application/json",
                "[{\"option\":{\"name\":\"Greeting\"},\"currentValue\":\"Hey\"}]").statusCode());
        assertEquals("[{\"name\":\"Greeting\",\"value\":\"Hey\"}]", call("GET", "PlatformConfiguration/serviceoptions/Echo/options", null, null).body());
        // An option name the service does not declare is refused with 404.
        assertEquals(404, call("POST", "PlatformConfiguration/serviceoptions/Echo/options/NoSuchOption", "text/plain", "x").statusCode());
    }

    @Test
    void loggedRunsAreListedSummedAndDeleted() throws Exception {
        assertEquals(204, call("POST", "PlatformConfiguration/servicehistory/enabled", "application/json", "true").statusCode());
        assertEquals("true", call("GET", "PlatformConfiguration/servicehistory/enabled", null, null).body());
        // Only runs made while history is enabled are counted. The first run has 2 records and the
        // second has 1, giving successCount 3. The run on the next lines happens after logging is
        // turned off and is not included.
        call("POST", "ProductAPI/services/Echo/execute", "application/json", TWO_RECORDS);
        call("POST", "ProductAPI/services/Echo/execute", "application/json", "{\"inputData\":[{\"name\":\"Cy\",\"city\":\"Bern\"}]}");
        assertEquals(204, call("POST", "PlatformConfiguration/servicehistory/enabled", "application/json", "false").statusCode());
        call("POST", "ProductAPI/services/Echo/execute", "application/json", TWO_RECORDS);

        assertEquals("[{\"serviceName\":\"Echo\",\"accountId\":\"admin\",\"successCount\":3,\"failureCount\":0,\"errorCount\":0}]",
                call("GET", "PlatformConfiguration/servicehistory/?operator=onOrAfter&from=2000-01-01", null, null).body());
        // Every logged run happened after 2000-01-01, so onOrBefore that date returns nothing.
        assertEquals("[]", call("GET", "PlatformConfiguration/servicehistory/?operator=onOrBefore&from=2000-01-01", null, null).body());
        String summary = call("GET", "PlatformConfiguration/servicehistory/summary?operator=onOrAfter&from=2000-01-01", null, null).body();
        assertTrue(summary.startsWith("[{\"service\":\"Echo\",\"accountID\":\"admin\",\"day\":"), summary);
        HttpResponse<String> export = call("GET", "PlatformConfiguration/servicehistory/export?operator=onOrAfter&from=2000-01-01", null, null);
        // An XLSX file is a zip archive, and zip data begins with the bytes PK.
        assertTrue(export.body().startsWith("PK"), "an XLSX (zip) file");

        // Takes the numeric day out of the single summary row. The key is rebuilt with the same
        // fields to delete that row, and after that the summary is empty.
        String day = summary.replaceAll(".*\"day\":(\\d+).*", "$1");
        String key = "{\"service\":\"Echo\",\"accountID\":\"admin\",\"day\":" + day + "}";
        assertEquals(204, call("DELETE", "PlatformConfiguration/servicehistory/delete", "application/json", key).statusCode());
        assertEquals("[]", call("GET", "PlatformConfiguration/servicehistory/summary?operator=onOrAfter&from=2000-01-01", null, null).body());
    }

    @Test
    void unknownServiceIsRefused() throws Exception {
        HttpResponse<String> run = call("POST", "ProductAPI/services/NoSuchService/execute", "application/json", TWO_RECORDS);
        // Running an unknown service fails with 500 and a message naming it. Reading its options
        // fails with 404.
        assertEquals(500, run.statusCode());
        assertTrue(run.body().contains("No stage with name NoSuchService available."), run.body());
        assertEquals(404, call("GET", "PlatformConfiguration/serviceoptions/NoSuchService/options", null, null).statusCode());
    }

    @Test
    void overlappingClearsOfAServicePoolBothEndOnceItsBorrowedObjectIsBack() throws Exception {
        // The factory only creates plain Objects, so the pool can be tested without any dataflow.
        ServicePool pool = new ServicePool("overlap", new ServicePoolConfig(), new PooledDataflowProcessFactory() {
            @Override
            public Object makeObject() {
                return new Object();
            }
        });
        // The borrowed object is held so that clear has an object outstanding and blocks.
        Object borrowed = pool.borrowObject();
        List<Thread> clears = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Thread clear = new Thread(pool::clear);
            // Daemon threads keep a clear that never ends from holding the JVM open.
            clear.setDaemon(true);
            clear.start();
            // Waits until each clearing thread is blocked before starting the next one, so the two
            // clears overlap.
            while (clear.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
            clears.add(clear);
        }
        // Returning the only borrowed object must release both waiting clears. Each thread gets 5
        // seconds to end.
        pool.returnObject(borrowed);
        for (Thread clear : clears) {
            clear.join(5000);
            assertFalse(clear.isAlive());
        }
    }
}
