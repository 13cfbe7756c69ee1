/*
 * Starts one server for the class on free HTTP and Hazelcast ports with a new temporary server
 * directory, then drives the configuration manager over HTTP as admin with basic authentication.
 * The tests cover the licence and expiry endpoints, web views and their resources registered
 * through WebViewConfigurationProvider, the reference-data inventory, entity types registered per
 * archive name, and the lineage, impact analysis and entity browser answers for imported dataflows
 * and a process flow. Every test talks to the same running server, so settings, views and entity
 * types one test registers stay in place for the rest.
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityTypeConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.api.webview.ServiceViewRegistration;
import com.pb.spectrum.platform.server.config.api.webview.WebViewConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.webview.WebViewRegistration;

/** Licence and expiry views, reference-data inventory, web views, lineage and the entity browser through the started server. */
public class ViewsConfigurationTest {

    /**
     * Set as the server's admin password in start and sent by call in every Authorization header.
     */
    static final String PASSWORD = "views-admin-secret";
    static ConfigurableApplicationContext context;
    static String base;

    /**
     * Port 0 makes the operating system choose a free port; the socket is closed before the number
     * is returned so the server can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        int port = freePort();
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.hazelcast.port", Integer.toString(freePort()));
        System.setProperty("spectrum.admin.password", PASSWORD);
        // Points the server directory at a new empty temporary directory, so a run starts without
        // files left by an earlier one.
        System.setProperty("g1.server.dir", Files.createTempDirectory("views-server").toString());
        context = PlatformServer.start();
        // base ends in a slash, so every path passed to call starts without one.
        base = "http://localhost:" + port + "/managers/";
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // Defaults the body type to JSON; XML bodies go through the four-argument form.
        return call(method, path, body, "application/json");
    }

    static HttpResponse<String> call(String method, String path, String body, String type) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "*/*")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Content-Type is only sent when there is a body, so GET and bodiless PUT or DELETE
        // requests carry none.
        if (body != null) {
            request.header("Content-Type", type);
        }
        // A new client per call keeps requests independent; the answer body is read as a string
        // for the assertions.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void licenceViewSaysNoLicenceIsInstalled() throws Exception {
        HttpResponse<String> license = call("GET", "PlatformConfiguration/license", null);
        assertEquals(200, license.statusCode());
        // Without an installed licence the licence view is an object with an empty modules list,
        // and both module lists are empty arrays.
        assertEquals("{\"modules\":[]}", license.body());
        assertEquals("[]", call("GET", "PlatformConfiguration/license/modules", null).body());
        assertEquals("[]", call("GET", "PlatformConfiguration/expiration/modules", null).body());
        HttpResponse<String> export = call("GET", "PlatformConfiguration/license/license.lic", null);
        // Exporting the licence file fails with 500 and a message saying no licence is installed.
        assertEquals(500, export.statusCode());
        assertTrue(export.body().contains("No licence is installed"), export.body());
    }

    @Test
    void expiryNotificationSettingsRoundTrip() throws Exception {
        assertEquals(200, call("PUT", "PlatformConfiguration/expiration/notification",
                "{\"notificationEnabled\":true,\"daysToExpire\":45,\"destinationEmails\":[\"b@example.com\",\"a@example.com\"]}").statusCode());
        // The addresses were sent in reverse order but come back sorted, so the stored list is
        // ordered by address rather than by request.
        assertEquals("{\"notificationEnabled\":true,\"daysToExpire\":45,\"destinationEmails\":[\"a@example.com\",\"b@example.com\"]}",
                call("GET", "PlatformConfiguration/expiration/notification", null).body());
        // Adding the same destination twice succeeds once and then answers 409; removing an
        // address that was never added answers 404.
        assertEquals(200, call("PUT", "PlatformConfiguration/expiration/destinations/c@example.com", null).statusCode());
        assertEquals(409, call("PUT", "PlatformConfiguration/expiration/destinations/c@example.com", null).statusCode());
        assertEquals(404, call("DELETE", "PlatformConfiguration/expiration/destinations/x@example.com", null).statusCode());
        HttpResponse<String> duplicate = call("PUT", "PlatformConfiguration/expiration/notification",
                "{\"notificationEnabled\":true,\"daysToExpire\":5,\"destinationEmails\":[\"a@example.com\",\"a@example.com\"]}");
        // A list that repeats an address is refused with 400.
        assertEquals(400, duplicate.statusCode());
        // A negative day count is refused with 500 and the stored value stays at the 45 set above.
        assertEquals(500, call("PUT", "PlatformConfiguration/expiration/daystoexpire", "-3").statusCode());
        assertEquals("45", call("GET", "PlatformConfiguration/expiration/daystoexpire", null).body());

        // per-resource setting, written through the product API and read through both
        assertEquals(200, call("PUT", "ProductAPI/expiration/notification/Spatial/DB/World",
                "{\"sendNotification\":false,\"warningPeriod\":12}").statusCode());
        // The value written through ProductAPI is read back through PlatformConfiguration, so both
        // paths share one store.
        String world = call("GET", "PlatformConfiguration/expiration/notification/Spatial/DB/World", null).body();
        assertTrue(world.contains("\"warningPeriod\":12") && world.contains("\"sendNotification\":false"), world);
        String other = call("GET", "ProductAPI/expiration/notification/Spatial/DB/USA", null).body();
        // A resource with no stored setting still answers, with a null name.
        assertTrue(other.contains("\"name\":null"), other);
    }

    @Test
    void registeredWebViewAndItsResourceAreServed() throws Exception {
        // Registers a Geo view with one Geocode service, a second view whose product is metadata,
        // and two resources under the view name geo.car.
        WebViewConfigurationProvider views = context.getBean(WebViewConfigurationProvider.class);
        WebViewRegistration registration = new WebViewRegistration();
        registration.setName("geo.car");
        registration.setProductName("Geo");
        registration.setLabel("Geo tools");
        ServiceViewRegistration service = new ServiceViewRegistration();
        service.setServiceName("Geocode");
        service.setPath("/geocode.html");
        registration.getServices().add(service);
        views.registerWebView(registration);
        WebViewRegistration metadata = new WebViewRegistration();
        metadata.setName("meta.car");
        metadata.setProductName("metadata");
        views.registerWebView(metadata);
        views.registerCarViewResources(new HashSet<CarViewResource>(Arrays.asList(
                new CarViewResource("geo.car", "Geo", "local", "/geocode.html", "<html>geo</html>"),
                new CarViewResource("geo.car", "Geo", "local", "/js/app.js", "var a = 1;"))));

        String console = call("GET", "PlatformConfiguration/webview/managementconsole", null).body();
        // The management console lists the Geo view but leaves out the metadata-product view,
        // which is listed only by the metadata endpoint.
        assertTrue(console.contains("\"productName\":\"Geo\"") && !console.contains("meta.car"), console);
        assertTrue(call("GET", "PlatformConfiguration/webview/metadata", null).body().contains("meta.car"));
        assertTrue(call("GET", "PlatformConfiguration/webview/services/Geocode", null).body().contains("/geocode.html"));
        // A service name with no registered view answers 404.
        assertEquals(404, call("GET", "PlatformConfiguration/webview/services/Nothing", null).statusCode());

        // The part after the view name is matched against a resource's path, so geo.car/js/app.js
        // finds the resource registered as /js/app.js.
        HttpResponse<String> script = call("GET", "PlatformConfiguration/webview/resources/geo.car/js/app.js", null);
        assertEquals(200, script.statusCode());
        assertEquals("var a = 1;", script.body());
        // The script is served with the JavaScript content type.
        assertEquals("application/javascript", script.headers().firstValue("Content-Type").get());
        assertEquals(404, call("GET", "PlatformConfiguration/webview/resources/geo.car/none.js", null).statusCode());

        // Unregistering by the view name geo.car removes its resources, so the same URL that
        // answered 200 above now answers 404.
        views.unregisterCarViewResourcesByProduct("geo.car");
        assertEquals(404, call("GET", "PlatformConfiguration/webview/resources/geo.car/js/app.js", null).statusCode());
    }

    @Test
    void dataManagerListsWhatIsRegistered() throws Exception {
        // Nothing in the server registers reference data: the inventory is empty.
        assertEquals("[]", call("GET", "PlatformConfiguration/datamanager", null).body());
        // Deleting an inventory entry that does not exist answers 500 rather than 404.
        assertEquals(500, call("DELETE", "PlatformConfiguration/datamanager/nothing", null).statusCode());
    }

    @Test
    void lineageImpactAnalysisAndEntityBrowser() throws Exception {
        EntityTypeConfigurationProvider types = context.getBean(EntityTypeConfigurationProvider.class);
        // Column lists Table as its parent and is set as Table's child, so both directions of the
        // relation are filled.
        EntityType column = type("Column", "db_Column", null);
        column.setAllParents(Arrays.asList("Table"));
        EntityType table = type("Table", "db_Table", Arrays.asList(column));
        types.registerEntityTypes("db.car", Arrays.asList(table));
        // Report is registered under old.car and removed again by that archive name, so it must be
        // missing from the list while Table and the built-in platform_DataflowVersion stay.
        types.registerEntityTypes("old.car", Arrays.asList(type("Report", "rep_Report", null)));
        types.unregisterEntityTypes("old.car");
        String listed = call("GET", "PlatformConfiguration/lia/entitytypes", null).body();
        assertTrue(listed.contains("Table") && listed.contains("platform_DataflowVersion") && !listed.contains("Report"), listed);

        // An unknown entity id and an unknown type both answer 404, while browsing Table's
        // entities answers 200 even though none exist.
        assertEquals(404, call("GET", "PlatformConfiguration/lia/Table/nothing", null).statusCode());
        assertEquals(404, call("GET", "PlatformConfiguration/lia/Nothing/t1", null).statusCode());
        assertEquals(200, call("GET", "PlatformConfiguration/entitybrowser/entities/Table", null).statusCode());
    }

    /**
     * Builds a minimal dataflow with one stage and no channels, id name-1 and version 1; naming a
     * subflow as the stage makes the job use that subflow.
     */
    static String df(String name, String type, String stage) {
        return "<dataflow id=\"" + name + "-1\" name=\"" + name + "\" version=\"1\" type=\"" + type + "\"><stages><stage id=\"s1\">"
                + "<stage_name>" + stage + "</stage_name><label>Only</label></stage></stages><channels/></dataflow>";
    }

    /** The ids (or another field) of the vertices of the answer's lineage or impactAnalysis graph, sorted. */
    static List<String> ids(String lia, String graph, String field) throws Exception {
        List<String> ids = new ArrayList<String>();
        // path never returns null, so a missing graph or field yields an empty list or an empty
        // string instead of failing; sorting makes the comparison independent of vertex order.
        new ObjectMapper().readTree(lia).path(graph).path("vertices").forEach(v -> ids.add(v.path(field).asText()));
        Collections.sort(ids);
        return ids;
    }

    static List<String> ids(String lia, String graph) throws Exception {
        return ids(lia, graph, "id");
    }

    @Test
    void importedFlowsAreInLineageAndTheEntityBrowserUntilDeleted() throws Exception {
        // A process flow with one job activity that runs LiaJob, so LiaJob and LiaSub both appear
        // in its lineage.
        String pf = "<processflow><name>LiaNightly</name><activities><activity activityId=\"a1\"><activityName>LiaJob</activityName>"
                + "<type>com.g1.dcg.server.processflow.activities.job.JobActivity</type><label>Run</label><inputs/><outputs/></activity>"
                + "</activities><transitions/><notifications/></processflow>";
        // The subflow is imported and exposed before the job that uses it, and the job before the
        // process flow that runs it.
        String[][] steps = {{"POST", "PlatformConfiguration/dataflows/true", df("LiaSub", "Subflow", "Pass Through")},
            {"PUT", "PlatformConfiguration/dataflows/LiaSub/exposed", "true"},
            {"POST", "PlatformConfiguration/dataflows/true", df("LiaJob", "Job", "LiaSub")},
            {"PUT", "PlatformConfiguration/dataflows/LiaJob/exposed", "true"},
            {"POST", "PlatformConfiguration/processflows/import/true", pf},
            {"PUT", "PlatformConfiguration/processflows/LiaNightly/exposed", "true"}};
        for (String[] step : steps) {
            // Bodies starting with "<" are sent as XML and the plain true is sent as JSON.
            HttpResponse<String> answer = call(step[0], step[1], step[2], step[2].startsWith("<") ? "application/xml" : "application/json");
            assertEquals(200, answer.statusCode(), step[1] + ": " + answer.body());
        }
        String job = call("GET", "PlatformConfiguration/lia/platform_Dataflow/LiaJob", null).body();
        // LiaJob's lineage holds itself and the subflow it uses.
        assertEquals(Arrays.asList("LiaJob", "LiaSub"), ids(job, "lineage"), job);
        String sub = call("GET", "PlatformConfiguration/lia/platform_Dataflow/LiaSub", null).body();
        // The subflow is used by the job and, through it, by the process flow, while its own
        // lineage is only itself.
        assertTrue(ids(sub, "impactAnalysis").containsAll(Arrays.asList("LiaJob", "LiaNightly")) && ids(sub, "lineage").size() == 1, sub);
        assertEquals(Arrays.asList("LiaJob", "LiaNightly", "LiaSub"),
                ids(call("GET", "PlatformConfiguration/lia/platform_ProcessFlow/LiaNightly", null).body(), "lineage"));
        // Vertex names are sorted with String ordering, where capitals come first: LiaJob and
        // LiaNightly precede the two currentSaved and the two exposed vertices.
        assertEquals(Arrays.asList("LiaJob", "LiaNightly", "currentSaved", "currentSaved", "exposed", "exposed"), ids(job, "impactAnalysis", "name"));

        String browsed = call("GET", "PlatformConfiguration/entitybrowser/entitytypes", null).body();
        assertTrue(browsed.contains("platform_ProcessFlowVersion"), browsed);
        assertEquals(200, call("PUT", "PlatformConfiguration/dataflows/LiaJob/exposed", "false").statusCode());
        // After unexposing LiaJob one exposed vertex remains, so the count drops from two to one.
        assertEquals(1, Collections.frequency(ids(call("GET", "PlatformConfiguration/lia/platform_Dataflow/LiaJob", null).body(),
                "impactAnalysis", "name"), "exposed"));
        String dataflows = call("GET", "PlatformConfiguration/entitybrowser/entities/platform_Dataflow", null).body();
        assertTrue(dataflows.contains("\"id\":\"LiaJob\"") && dataflows.contains("\"id\":\"LiaSub\""), dataflows);
        String versions = call("GET", "PlatformConfiguration/entitybrowser/entities/platform_DataflowVersion/LiaJob", null).body();
        // The saved version of an imported dataflow has the id name:saved and a name beginning
        // with Imported.
        assertTrue(versions.contains("\"id\":\"LiaJob:saved\"") && versions.contains("\"name\":\"Imported "), versions);
        assertTrue(call("GET", "PlatformConfiguration/entitybrowser/entities/platform_ProcessFlow", null).body().contains("LiaNightly"));

        // Deleting LiaSub removes its lineage entry, shrinks LiaJob's lineage to itself and takes
        // it out of the entity browser.
        assertEquals(200, call("DELETE", "PlatformConfiguration/dataflows/LiaSub", null).statusCode());
        assertEquals(404, call("GET", "PlatformConfiguration/lia/platform_Dataflow/LiaSub", null).statusCode());
        assertEquals(Arrays.asList("LiaJob"), ids(call("GET", "PlatformConfiguration/lia/platform_Dataflow/LiaJob", null).body(), "lineage"));
        assertFalse(call("GET", "PlatformConfiguration/entitybrowser/entities/platform_Dataflow", null).body().contains("\"id\":\"LiaSub\""));
        assertEquals(200, call("DELETE", "PlatformConfiguration/processflows/LiaNightly", null).statusCode());
        assertEquals(404, call("GET", "PlatformConfiguration/lia/platform_ProcessFlow/LiaNightly", null).statusCode());
        // With the only process flow deleted, its entity list is an empty array.
        assertEquals("[]", call("GET", "PlatformConfiguration/entitybrowser/entities/platform_ProcessFlow", null).body());
    }

    /**
     * Builds a browseable entity type whose id and label come from the id and name fields; a null
     * children list becomes an empty one.
     */
    static EntityType type(String name, String label, List<EntityType> children) {
        EntityType type = new EntityType();
        type.setName(name);
        type.setLabelName(label);
        type.setFieldIdName("id");
        type.setFieldLabelName("name");
        type.setBrowseable(true);
        type.setChildren(children != null ? children : Collections.<EntityType>emptyList());
        return type;
    }
}
