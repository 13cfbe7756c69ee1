package com.pb.spectrum.platform.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.config.core.monitors.MonitorConfigurationManager;

/** Process flows (.pf) and monitored flows through the started server, over HTTP. */
public class ProcessFlowAndMonitorConfigurationTest {

    static final String PASSWORD = "pf-admin-secret";
    static ConfigurableApplicationContext context;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.admin.password", PASSWORD);
        context = PlatformServer.start();
        base = "http://localhost:" + port + "/managers/PlatformConfiguration";
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    static String pf(String name, String activity) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><processflow><name>" + name + "</name><activities>"
                + "<activity activityId=\"a1\"><activityName>" + activity + "</activityName>"
                + "<type>com.g1.dcg.server.processflow.activities.job.JobActivity</type><label>First</label><inputs/>"
                + "<outputs><location><id>o1</id><name>Out</name><location><url>file:///tmp/out.csv</url></location></location></outputs>"
                + "</activity><activity activityId=\"a2\"><activityName>Second</activityName>"
                + "<type>com.g1.dcg.server.processflow.activities.job.JobActivity</type><label>Second</label><inputs/><outputs/>"
                + "<join joinType=\"AND\"/></activity></activities>"
                + "<transitions><transition id=\"t1\"><fromActivity>a1</fromActivity><toActivity>a2</toActivity></transition></transitions>"
                + "<notifications/></processflow>";
    }

    static HttpResponse<String> call(String method, String path, String type, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (type != null) {
            request.header("Content-Type", type);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static Document xml(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        dropBlankText(document);
        document.normalizeDocument();
        return document;
    }

    static void dropBlankText(Node node) {
        for (Node child = node.getFirstChild(); child != null; ) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                dropBlankText(child);
            }
            child = next;
        }
    }

    @Test
    void importedProcessFlowsAreListedAndExportedAsImported() throws Exception {
        String orders = pf("PfOrders", "LoadOrders");
        assertEquals(200, call("POST", "/processflows/import/false", "application/xml", orders).statusCode());
        assertEquals(200, call("POST", "/processflows/import/false?folderPath=Nightly&create=true", "application/xml",
                pf("PfNightly", "Cleanup")).statusCode());

        String list = call("GET", "/processflows/", null, null).body();
        assertTrue(list.contains("{\"name\":\"PfNightly\",\"exposed\":false}") && list.contains("{\"name\":\"PfOrders\",\"exposed\":false}"), list);
        HttpResponse<String> export = call("GET", "/processflows/PfOrders/export", null, null);
        assertEquals(200, export.statusCode());
        assertTrue(xml(orders).isEqualNode(xml(export.body())), export.body());
        assertTrue(call("GET", "/folders/Nightly", null, null).body().contains("\"key\":\"PfNightly\""));
        assertEquals("[]", call("GET", "/processflows/PfOrders/versions", null, null).body());
    }

    @Test
    void deletedProcessFlowIsGoneAndUnknownNamesAreNotFound() throws Exception {
        assertEquals(200, call("POST", "/processflows/import/false", "application/xml", pf("PfTemp", "Temp")).statusCode());
        assertEquals(200, call("DELETE", "/processflows/PfTemp", null, null).statusCode());
        assertFalse(call("GET", "/processflows/", null, null).body().contains("PfTemp"));
        assertEquals(404, call("DELETE", "/processflows/PfTemp", null, null).statusCode());
        HttpResponse<String> export = call("GET", "/processflows/NoSuchFlow/export", null, null);
        assertEquals(500, export.statusCode());
        assertTrue(export.body().contains("does not exist"), export.body());
    }

    @Test
    void monitorSettingsRoundTrip() throws Exception {
        MonitorConfigurationManager manager = context.getBean(MonitorConfigurationManager.class);
        MonitorConfigurationProvider provider = context.getBean(MonitorConfigurationProvider.class);
        manager.setEnabled(MonitorType.StageUsage, true);
        manager.setIncludedFlowNames(new HashSet<String>(Arrays.asList("JobA", "ServiceB")));

        assertEquals("[\"JobA\",\"ServiceB\"]", call("GET", "/monitor/dataflows", null, null).body());
        assertEquals(200, call("PUT", "/monitor/dataflows/JobA/enabled", "text/plain", "false").statusCode());
        assertEquals("[\"ServiceB\"]", call("GET", "/monitor/dataflows", null, null).body());

        assertEquals(Collections.singleton(MonitorType.StageUsage), provider.getEnabledMonitors());
        provider.flowUnexposed("ServiceB");
        assertEquals("[]", call("GET", "/monitor/dataflows", null, null).body());
        manager.setEnabled(MonitorType.StageUsage, false);
        assertTrue(provider.getEnabledMonitors().isEmpty());
    }

    @Test
    void exposingRefusesActivitiesNoExposedJobProvides() throws Exception {
        assertEquals(200, call("POST", "/processflows/import/false", "application/xml", pf("PfUnrunnable", "NoSuchJob")).statusCode());
        assertEquals(500, call("POST", "/processflows/import/false", "application/xml", pf("PfUnrunnable", "Other")).statusCode());
        HttpResponse<String> expose = call("PUT", "/processflows/PfUnrunnable/exposed", "application/json", "true");
        assertEquals(500, expose.statusCode());
        assertTrue(expose.body().contains("NoSuchJob"), expose.body());
        assertEquals("false", call("GET", "/processflows/PfUnrunnable/exposed", null, null).body());
        assertTrue(call("GET", "/processflows/PfUnrunnable/export", null, null).body().contains("NoSuchJob"));
    }
}
