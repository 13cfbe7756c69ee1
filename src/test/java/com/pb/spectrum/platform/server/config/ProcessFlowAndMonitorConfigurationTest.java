/*
 * Integration tests that drive process flows through the started server: import, listing, export,
 * folders, delete, expose, monitor settings, and how transitions route after a failed activity.
 * call sends an authenticated request and returns status and body unchecked, so tests can assert
 * error codes as well as 200. pf builds a two-activity flow linked by one transition from a1 to
 * a2, and xml with dropBlankText parses documents so an export can be compared to its import
 * without regard to formatting whitespace. route imports and runs flows built from the RouteFail,
 * RouteOk and RouteElse jobs, which are made with FlowHistoryTest.jobXml, and reports how each run
 * ended.
 */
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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

    /**
     * Only the flow name and the first activity's activityName change. The second activity is
     * always "Second" with an AND join, and transition t1 links a1 to a2.
     */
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
        // This setting only takes effect for a validating parser with a DTD, so dropBlankText
        // removes the blank text nodes by hand.
        factory.setIgnoringElementContentWhitespace(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        dropBlankText(document);
        // Merges adjacent text nodes so isEqualNode compares the structure alone.
        document.normalizeDocument();
        return document;
    }

    static void dropBlankText(Node node) {
        for (Node child = node.getFirstChild(); child != null; ) {
            // The next sibling is saved first because removing a child clears its sibling link.
            Node next = child.getNextSibling();
            // Only whitespace-only text nodes are removed; every other node is kept and searched
            // recursively.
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
        // With create=true the import also creates the Nightly folder and puts the flow in it.
        assertEquals(200, call("POST", "/processflows/import/false?folderPath=Nightly&create=true", "application/xml",
                pf("PfNightly", "Cleanup")).statusCode());

        String list = call("GET", "/processflows/", null, null).body();
        // Each listed entry is a JSON object holding the name and exposed false.
        assertTrue(list.contains("{\"name\":\"PfNightly\",\"exposed\":false}") && list.contains("{\"name\":\"PfOrders\",\"exposed\":false}"), list);
        HttpResponse<String> export = call("GET", "/processflows/PfOrders/export", null, null);
        assertEquals(200, export.statusCode());
        // The export must equal the imported XML once blank text is dropped from both.
        assertTrue(xml(orders).isEqualNode(xml(export.body())), export.body());
        assertTrue(call("GET", "/folders/Nightly", null, null).body().contains("\"key\":\"PfNightly\""));
        assertEquals("[]", call("GET", "/processflows/PfOrders/versions", null, null).body());
    }

    @Test
    void deletedProcessFlowIsGoneAndUnknownNamesAreNotFound() throws Exception {
        assertEquals(200, call("POST", "/processflows/import/false", "application/xml", pf("PfTemp", "Temp")).statusCode());
        assertEquals(200, call("DELETE", "/processflows/PfTemp", null, null).statusCode());
        assertFalse(call("GET", "/processflows/", null, null).body().contains("PfTemp"));
        // Deleting the same name a second time gives 404.
        assertEquals(404, call("DELETE", "/processflows/PfTemp", null, null).statusCode());
        // Importing into a folder that does not exist, without create, is refused with 404 and
        // stores nothing.
        assertEquals(404, call("POST", "/processflows/import/false?folderPath=NoSuchFolder", "application/xml", pf("PfAstray", "Temp")).statusCode());
        assertFalse(call("GET", "/processflows/", null, null).body().contains("PfAstray"));
        HttpResponse<String> export = call("GET", "/processflows/NoSuchFlow/export", null, null);
        // Exporting an unknown flow gives 500 with a "does not exist" message in the body.
        assertEquals(500, export.statusCode());
        assertTrue(export.body().contains("does not exist"), export.body());
    }

    @Test
    void monitorSettingsRoundTrip() throws Exception {
        // The manager changes settings and the provider reads them, both taken straight from the
        // context, while the HTTP endpoint is checked alongside.
        MonitorConfigurationManager manager = context.getBean(MonitorConfigurationManager.class);
        MonitorConfigurationProvider provider = context.getBean(MonitorConfigurationProvider.class);
        manager.setEnabled(MonitorType.StageUsage, true);
        manager.setIncludedFlowNames(new HashSet<String>(Arrays.asList("JobA", "ServiceB")));

        assertEquals("[\"JobA\",\"ServiceB\"]", call("GET", "/monitor/dataflows", null, null).body());
        // Disabling JobA over HTTP removes it from the monitored list.
        assertEquals(200, call("PUT", "/monitor/dataflows/JobA/enabled", "text/plain", "false").statusCode());
        assertEquals("[\"ServiceB\"]", call("GET", "/monitor/dataflows", null, null).body());

        assertEquals(Collections.singleton(MonitorType.StageUsage), provider.getEnabledMonitors());
        // Unexposing ServiceB through the provider also removes it from the list, leaving it
        // empty.
        provider.flowUnexposed("ServiceB");
        assertEquals("[]", call("GET", "/monitor/dataflows", null, null).body());
        manager.setEnabled(MonitorType.StageUsage, false);
        assertTrue(provider.getEnabledMonitors().isEmpty());
    }

    @Test
    void exposingRefusesActivitiesNoExposedJobProvides() throws Exception {
        // A flow naming a job that does not exist can be imported; a second import under the same
        // name with the false flag gives 500.
        assertEquals(200, call("POST", "/processflows/import/false", "application/xml", pf("PfUnrunnable", "NoSuchJob")).statusCode());
        assertEquals(500, call("POST", "/processflows/import/false", "application/xml", pf("PfUnrunnable", "Other")).statusCode());
        // Exposing fails with 500 naming the missing job, the flag stays false, and the stored
        // flow still holds that activity.
        HttpResponse<String> expose = call("PUT", "/processflows/PfUnrunnable/exposed", "application/json", "true");
        assertEquals(500, expose.statusCode());
        assertTrue(expose.body().contains("NoSuchJob"), expose.body());
        assertEquals("false", call("GET", "/processflows/PfUnrunnable/exposed", null, null).body());
        assertTrue(call("GET", "/processflows/PfUnrunnable/export", null, null).body().contains("NoSuchJob"));
    }

    /** a1, a job whose input file is missing, fails; its outgoing transitions decide what runs next and how the flow ends. */
    @Test
    void failedActivityTakesItsConditionOrOtherwiseTransition(@TempDir Path dir) throws Exception {
        // Only people.csv is written, so RouteFail, which reads missing.csv, fails.
        Files.writeString(dir.resolve("people.csv"), "1,Ann\n");
        String[][] jobs = {{"RouteFail", "missing.csv"}, {"RouteOk", "people.csv"}, {"RouteElse", "people.csv"}};
        for (String[] job : jobs) {
            // Each job writes to a file named after itself, so the files show which jobs ran.
            String xml = FlowHistoryTest.jobXml(job[0], dir.resolve(job[1]), dir.resolve(job[0] + ".txt"), "");
            assertEquals(200, call("POST", "/dataflows/true", "application/xml", xml).statusCode());
            assertEquals(200, call("PUT", "/dataflows/" + job[0] + "/exposed", "application/json", "true").statusCode());
        }
        // t1 leads to a2 only on success; the second transition, whether OTHERWISE, a
        // failed-status condition, or plain, leads to a3.
        String ok = "<transition id=\"t1\"><transitionType>CONDITION</transitionType><condition>returnCode == 0 &amp;&amp; status == 'succeeded'"
                + "</condition><fromActivity>a1</fromActivity><toActivity>a2</toActivity></transition>";
        String otherwise = "<transition id=\"t2\"><transitionType>OTHERWISE</transitionType><fromActivity>a1</fromActivity><toActivity>a3</toActivity></transition>";
        String failed = "<transition id=\"t2\"><transitionType>CONDITION</transitionType><condition>status == 'failed'</condition>"
                + "<fromActivity>a1</fromActivity><toActivity>a3</toActivity></transition>";
        // With an OTHERWISE or failed-status transition, a3 runs and the flow succeeds even though
        // a1 failed. With only the success condition, a plain transition, or a plain transition
        // beside the condition, the flow fails after a1 and nothing else runs.
        assertEquals("succeeded [a1 failed, a3 succeeded]", route("PfRouteElse", ok + otherwise));
        assertEquals("succeeded [a1 failed, a3 succeeded]", route("PfRouteCond", ok + failed));
        assertEquals("failed [a1 failed]", route("PfRouteNone", ok));
        assertEquals("failed [a1 failed]", route("PfRoutePlain", "<transition id=\"t1\"><fromActivity>a1</fromActivity><toActivity>a2</toActivity></transition>"));
        assertEquals("failed [a1 failed]", route("PfRouteMixed", ok + "<transition id=\"t2\"><fromActivity>a1</fromActivity><toActivity>a3</toActivity></transition>"));
        // Over all five runs RouteElse wrote its output and RouteOk never did.
        assertTrue(Files.exists(dir.resolve("RouteElse.txt")) && !Files.exists(dir.resolve("RouteOk.txt")));
    }

    /** Runs a1 (RouteFail) with the transitions to a2 (RouteOk) and a3 (RouteElse): the flow's end state and the activities that ran. */
    static String route(String name, String transitions) throws Exception {
        // Only activities whose id appears as ">aN<" in the transitions are added. For example, ok
        // plus otherwise mentions a1, a2 and a3, so all three are added, while the plain single
        // transition adds only a1 and a2.
        String activities = "";
        for (String[] step : new String[][] {{"a1", "RouteFail"}, {"a2", "RouteOk"}, {"a3", "RouteElse"}}) {
            if (transitions.contains(">" + step[0] + "<")) {
                activities += "<activity activityId=\"" + step[0] + "\"><activityName>" + step[1] + "</activityName><type>"
                        + "com.g1.dcg.server.processflow.activities.job.JobActivity</type><label>" + step[0] + "</label><inputs/><outputs/></activity>";
            }
        }
        String xml = "<processflow><name>" + name + "</name><activities>" + activities + "</activities><transitions>" + transitions
                + "</transitions><notifications/></processflow>";
        assertEquals(200, call("POST", "/processflows/import/false", "application/xml", xml).statusCode());
        assertEquals(200, call("PUT", "/processflows/" + name + "/exposed", "application/json", "true").statusCode());
        // The window starts a second before submission so that this run falls inside it.
        long from = System.currentTimeMillis() - 1000;
        assertEquals(200, call("PUT", "/processflows/" + name + "/submit", null, null).statusCode());
        // Polls up to 200 × 100 ms = 20 s.
        for (int i = 0; i < 200; i++) {
            JsonNode run = new ObjectMapper().readTree(call("GET", "/processflows/" + name + "/status/" + from + "/"
                    + (System.currentTimeMillis() + 1000), null, null).body()).path(0);
            String state = run.path("state").asText();
            if (!state.isEmpty() && !state.equals("ready") && !state.equals("running")) {
                List<String> ran = new ArrayList<String>();
                // Labels equal the activity ids, so the result reads like "succeeded [a1 failed,
                // a3 succeeded]".
                run.get("activitiesStatus").forEach(a -> ran.add(a.get("label").asText() + " " + a.get("state").asText()));
                return state + " " + ran;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("process flow " + name + " did not end");
    }
}
