/*
 * Starts the server once on free HTTP and Hazelcast ports with a temporary server directory, then
 * checks sign-in, accounts, roles, permission checks, tokens and the audit log through REST under
 * /managers/PlatformConfiguration. call takes the Authorization and Cookie headers separately, so
 * a test can sign in with Basic credentials, a Bearer token, a session cookie or nothing at all.
 * createRole and createUser make roles and accounts as admin; they persist on the shared server,
 * so each test uses its own role and user names. Dataflow and service XML come from helper methods
 * of other test classes in the package, and the scheduled-run test waits for audit entries written
 * asynchronously by polling.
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
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.common.audit.core.persist.AuditLogStore;

/**
 * Sign-in, accounts, roles, permission checks and tokens (M/security), the permission checks of
 * runs and changes, and the audit log (M/auditlog), through the started server.
 */
public class SecurityConfigurationTest {

    /**
     * Admin password given to the server before start; ADMIN below encodes it as a Basic header.
     */
    static final String PASSWORD = "security-admin-secret";
    /**
     * user:password in Base64 after Basic, the same encoding basic builds for other accounts.
     */
    static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8));
    static final ObjectMapper JSON = new ObjectMapper();
    static ConfigurableApplicationContext context;
    static String base;

    /**
     * A free port chosen by the operating system; the socket is closed so the server can bind it.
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
        // The server directory lives in a fresh temporary folder, so accounts, roles and tasks
        // start empty for this class.
        System.setProperty("g1.server.dir", Files.createTempDirectory("security-test").resolve("server").toString());
        context = PlatformServer.start();
        base = "http://localhost:" + port + "/managers/PlatformConfiguration";
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Basic header for any account, used for the non-admin users the tests create.
     */
    static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** A call with the given Authorization and Cookie headers (either may be null). */
    static HttpResponse<String> call(String method, String path, String authorization, String cookie, String type, String body)
            throws Exception {
        // Unlike the other test classes no Authorization is added by default, so a call can go
        // unauthenticated or rely on a cookie alone.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "application/json, */*")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        if (type != null) {
            request.header("Content-Type", type);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Creates a role from the blank template, with VIEW on the given types. */
    static void createRole(String name, String... viewTypes) throws Exception {
        // GET on the role named by a single space (%20) returns the blank template, whose groups
        // hold the permissions to switch on.
        ObjectNode role = (ObjectNode) JSON.readTree(call("GET", "/security/roles/%20", ADMIN, null, null, null).body());
        role.put("name", name);
        for (JsonNode group : role.get("groups")) {
            for (JsonNode permission : group.get("permissions")) {
                for (String type : viewTypes) {
                    // A type matches as group name, a dot and permission name, so Platform.Job
                    // switches on VIEW of permission Job in group Platform.
                    if (type.equals(group.get("name").asText() + "." + permission.get("name").asText())) {
                        ((ObjectNode) permission.get("permissions")).put("VIEW", "true");
                    }
                }
            }
        }
        assertEquals(200, call("POST", "/security/roles", ADMIN, null, "application/json", role.toString()).statusCode());
    }

    static void createUser(String name, String password, String role) throws Exception {
        // Built by concatenation without escaping; the account is enabled and holds exactly one
        // role.
        String account = "{\"name\":\"" + name + "\",\"password\":\"" + password + "\",\"enabled\":true,\"roles\":[\"" + role + "\"]}";
        assertEquals(200, call("POST", "/security/accounts", ADMIN, null, "application/json", account).statusCode());
    }

    @Test
    void loginCookieSignsInLaterCallsUntilLogout() throws Exception {
        // Basic sign-in sets a session cookie; splitting at ; keeps only name=value and drops
        // attributes such as Path.
        HttpResponse<String> login = call("GET", "/security/login", ADMIN, null, null, null);
        assertEquals(200, login.statusCode());
        String cookie = login.headers().firstValue("Set-Cookie").get().split(";")[0];
        assertTrue(cookie.startsWith("pb.spectrum.sessionKey="), cookie);

        // The cookie alone signs the caller in as admin, while an unknown session key answers 401.
        HttpResponse<String> me = call("GET", "/security/authenticate", null, cookie, null, null);
        assertEquals(200, me.statusCode());
        assertEquals("admin", JSON.readTree(me.body()).get("username").asText());
        assertEquals(401, call("GET", "/security/authenticate", null, "pb.spectrum.sessionKey=unknown", null, null).statusCode());

        // After logout the same cookie no longer signs in.
        assertEquals(200, call("GET", "/security/logout", null, cookie, null, null).statusCode());
        assertEquals(401, call("GET", "/security/authenticate", null, cookie, null, null).statusCode());
    }

    @Test
    void accountWithRoleSignsInAndRolesAreListed() throws Exception {
        createRole("reader", "Platform.Job");
        createUser("rita", "rita-secret", "reader");
        // A new account signs in with its Basic credentials straight away.
        HttpResponse<String> me = call("GET", "/security/authenticate", basic("rita", "rita-secret"), null, null, null);
        assertEquals(200, me.statusCode());
        assertEquals("rita", JSON.readTree(me.body()).get("username").asText());

        String names = call("GET", "/security/rolenames", ADMIN, null, null, null).body();
        assertTrue(names.contains("\"admin\"") && names.contains("\"reader\""), names);
        JsonNode roles = JSON.readTree(call("GET", "/security/roles", ADMIN, null, null, null).body());
        // The full role list has one entry per listed role name.
        assertEquals(JSON.readTree(names).size(), roles.size());
        assertTrue(call("GET", "/security/permissions", ADMIN, null, null, null).body().contains("Platform.Job"));

        // an unknown role is refused, a role still held cannot be deleted
        String stranger = "{\"name\":\"sam\",\"password\":\"sam-secret\",\"enabled\":true,\"roles\":[\"nosuchrole\"]}";
        // An account naming an unknown role is refused with 400, and deleting a role still held by
        // an account with 409.
        assertEquals(400, call("POST", "/security/accounts", ADMIN, null, "application/json", stranger).statusCode());
        assertEquals(409, call("DELETE", "/security/roles/reader", ADMIN, null, null, null).statusCode());
    }

    @Test
    void permissionsDecideTheGuardedCallsAndAdminHoldsThemAll() throws Exception {
        // VIEW on jobs and on logging configuration only; nothing in security, so guarded security
        // calls are refused.
        createRole("viewer", "Platform.Job", "Platform.System Service Logging Configuration");
        createUser("bob", "bob-secret", "viewer");
        String bob = basic("bob", "bob-secret");

        assertEquals(403, call("GET", "/security/overrides", bob, null, null, null).statusCode());
        assertEquals(200, call("GET", "/security/overrides", ADMIN, null, null, null).statusCode());
        assertEquals(403, call("POST", "/servicehistory/enabled", bob, null, "application/json", "true").statusCode());

        // Path is type, action and object, with * for any object; VIEW on Platform.Job answers
        // READ as true and WRITE as false.
        assertEquals("true", call("GET", "/security/permissions/Platform.Job/READ/*", bob, null, null, null).body());
        assertEquals("false", call("GET", "/security/permissions/Platform.Job/WRITE/*", bob, null, null, null).body());
        assertEquals("true", call("GET", "/security/permissions/Platform.Job/WRITE/*", ADMIN, null, null, null).body());

        // a user override grants WRITE on job1 only and denies READ on job2
        String aces = "[{\"type\":\"Platform.Job\",\"objectName\":\"job1\",\"mask\":2,\"granting\":true},"
                + "{\"type\":\"Platform.Job\",\"objectName\":\"job2\",\"mask\":1,\"granting\":false}]";
        assertEquals(204, call("POST", "/security/override/User/bob", ADMIN, null, "application/json", aces).statusCode());
        assertEquals("true", call("GET", "/security/permissions/Platform.Job/WRITE/job1", bob, null, null, null).body());
        // job3 has no override, so the role's answer, false, still holds.
        assertEquals("false", call("GET", "/security/permissions/Platform.Job/WRITE/job3", bob, null, null, null).body());
        assertEquals("false", call("GET", "/security/permissions/Platform.Job/READ/job2", bob, null, null, null).body());
        // The override is listed under the user's name and under its type.
        assertTrue(call("GET", "/security/overrides", ADMIN, null, null, null).body().contains("\"bob\""));
        assertTrue(call("GET", "/security/overrides/Platform.Job", ADMIN, null, null, null).body().contains("job1"));
    }

    @Test
    void tokenSignsInUntilRevoked() throws Exception {
        // The system token from SecurityHelper signs in as admin through a Bearer header and is
        // listed among admin's tokens.
        String token = context.getBean(SecurityHelper.class).getSystemToken();
        HttpResponse<String> me = call("GET", "/security/authenticate", "Bearer " + token, null, null, null);
        assertEquals(200, me.statusCode());
        assertEquals("admin", JSON.readTree(me.body()).get("username").asText());
        assertTrue(call("GET", "/security/token/list/admin", ADMIN, null, null, null).body().contains(token));

        // A revoked token answers 401.
        assertEquals(200, call("DELETE", "/security/token/revoke/" + token, ADMIN, null, null, null).statusCode());
        assertEquals(401, call("GET", "/security/authenticate", "Bearer " + token, null, null, null).statusCode());

        String second = context.getBean(SecurityHelper.class).getSystemToken();
        // Refreshing the secret invalidates the second token too, and it drops out of the token
        // list.
        assertEquals(200, call("POST", "/security/token/refreshsecret", ADMIN, null, "application/json", null).statusCode());
        assertEquals(401, call("GET", "/security/authenticate", "Bearer " + second, null, null, null).statusCode());
        assertFalse(call("GET", "/security/token/list", ADMIN, null, null, null).body().contains(second));
    }

    @Test
    void auditEntriesAreQueriedAndExportedForItsReaders() throws Exception {
        // Writes entries straight into the audit store bean named auditLogger, bypassing REST.
        AuditLogStore store = context.getBean("auditLogger", AuditLogStore.class);
        store.log("Platform", AuditLogger.Level.INFO, new LogEvent("job1", "Platform.Job", "Execute"), "started");
        // The additional records value is what filterByAdditional=records:5 finds below.
        store.log("Platform", AuditLogger.Level.ERROR, new LogEvent("job2", "Platform.Job", "Execute").additionalData("records", "5"), "failed");

        // filterBy takes field:value; counts come back as plain numbers in the body.
        assertEquals("2", call("GET", "/auditlog/entries/count?filterBy=entityType:Platform.Job", ADMIN, null, null, null).body());
        assertEquals("1", call("GET", "/auditlog/entries/count?filterBy=entityName:job2", ADMIN, null, null, null).body());
        assertEquals("1", call("GET", "/auditlog/entries/count?filterByAdditional=records:5", ADMIN, null, null, null).body());
        // Grouping by action: both entries are Execute, so the body is {"Execute":2}.
        assertEquals("{\"Execute\":2}", call("GET", "/auditlog/entries/allwithcount/action?filterBy=entityType:Platform.Job", ADMIN, null, null, null).body());
        // One entry, newest first: job2 was logged last.
        JsonNode page = JSON.readTree(call("GET", "/auditlog/entries/page?pageLength=1&ascending=false&filterBy=entityType:Platform.Job", ADMIN, null, null, null).body());
        assertEquals(1, page.size());
        assertEquals("job2", page.get(0).get("entityName").asText());
        assertTrue(call("GET", "/auditlog/report/csv", ADMIN, null, null, null).body().contains("job2"));

        createRole("noaudit", "Platform.Job");
        createUser("nora", "nora-secret", "noaudit");
        // A role without audit rights is refused with 403.
        assertEquals(403, call("GET", "/auditlog/entries/count", basic("nora", "nora-secret"), null, null, null).statusCode());
    }

    /**
     * Imports the dataflow XML and exposes it, expecting 200 for both steps.
     */
    static void importAndExpose(String name, String xml) throws Exception {
        assertEquals(200, call("POST", "/dataflows/true", ADMIN, null, "application/xml", xml).statusCode());
        assertEquals(200, call("PUT", "/dataflows/" + name + "/exposed", ADMIN, null, "application/json", "true").statusCode());
    }

    @Test
    void aViewerIsRefusedWhatAdminMayRunAndChange() throws Exception {
        // VIEW on dataflows and jobs only, so running, changing accounts, roles, authorization and
        // deleting dataflows are all refused.
        createRole("looker", "Platform.Dataflow", "Platform.Job");
        createUser("vic", "vic-secret", "looker");
        String vic = basic("vic", "vic-secret");
        Path dir = Files.createTempDirectory("refused");
        importAndExpose("Guarded", FlowHistoryTest.jobXml("Guarded", Files.writeString(dir.resolve("in.csv"), "id,name\n1,ann\n"),
                dir.resolve("out.csv"), ""));
        // An account holding the admin role, which the viewer tries to create and admin then
        // creates.
        String account = "{\"name\":\"mal\",\"password\":\"mal-secret\",\"enabled\":true,\"roles\":[\"admin\"]}";

        // The viewer may not submit the job, create an account or give itself the admin role.
        assertEquals(403, call("POST", "/jobs/submit/Guarded", vic, null, "application/json", "{}").statusCode());
        assertEquals(403, call("POST", "/security/accounts", vic, null, "application/json", account).statusCode());
        assertEquals(403, call("PUT", "/security/accounts/vic/roles", vic, null, "text/plain", "admin").statusCode());
        // these two REST methods map a refusal to 500 and 401
        assertEquals(500, call("PUT", "/security/authorization/enabled", vic, null, "application/json", "false").statusCode());
        assertEquals(401, call("DELETE", "/dataflows/Guarded", vic, null, null, null).statusCode());
        assertEquals("false", call("GET", "/security/permissions/Platform.Job/WRITE/*", vic, null, null, null).body());
        // Authorization is still enabled after the viewer's attempt to switch it off.
        assertEquals("true", call("GET", "/security/authorization/enabled", ADMIN, null, null, null).body());
        // No out.csv exists, so the refused submission never ran the job.
        assertEquals(0, Files.list(dir).filter(file -> file.endsWith("out.csv")).count());

        // The same calls as admin succeed; the viewer's roles are set back to looker and
        // authorization is set to true, leaving both as they were.
        assertEquals(200, call("POST", "/jobs/submit/Guarded", ADMIN, null, "application/json", "{}").statusCode());
        assertEquals(200, call("POST", "/security/accounts", ADMIN, null, "application/json", account).statusCode());
        assertEquals(200, call("PUT", "/security/accounts/vic/roles", ADMIN, null, "text/plain", "looker").statusCode());
        assertEquals(204, call("PUT", "/security/authorization/enabled", ADMIN, null, "application/json", "true").statusCode());
        assertEquals(200, call("DELETE", "/dataflows/Guarded", ADMIN, null, null, null).statusCode());
    }

    /** Audit entries of the given type, once there are as many as expected (or after 60 s). */
    static JsonNode audited(String type, int expected) throws Exception {
        JsonNode entries = null;
        // Polls every 250 ms for up to 60 s and returns the last list read even when it is still
        // short, so callers check the size themselves.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(250)) {
            entries = JSON.readTree(call("GET", "/auditlog/entries/all?filterBy=entityType:" + type, ADMIN, null, null, null).body());
            if (entries.size() >= expected) {
                break;
            }
        }
        return entries;
    }

    @Test
    void scheduledRunsAndServiceUpdatesAreAuditedWithTheirUser() throws Exception {
        Path dir = Files.createTempDirectory("audited");
        // One input file feeds both jobs; each writes its own output file.
        Path in = Files.writeString(dir.resolve("in.csv"), "id,name\n1,ann\n");
        importAndExpose("AuditedJob", FlowHistoryTest.jobXml("AuditedJob", in, dir.resolve("job.out"), ""));
        importAndExpose("FlowJob", FlowHistoryTest.jobXml("FlowJob", in, dir.resolve("flow.out"), ""));
        importAndExpose("Echo", ServiceConfigurationTest.service("Echo"));
        String flow = "<processflow><name>AuditedFlow</name><activities><activity activityId=\"a1\"><activityName>FlowJob</activityName>"
                + "<type>com.g1.dcg.server.processflow.activities.job.JobActivity</type><label>Run</label><inputs/><outputs/></activity>"
                + "</activities><transitions/><notifications/></processflow>";
        assertEquals(200, call("POST", "/processflows/import/false", ADMIN, null, "application/xml", flow).statusCode());
        assertEquals(200, call("PUT", "/processflows/AuditedFlow/exposed", ADMIN, null, "application/json", "true").statusCode());
        // %s are the task name, the runnable type and the runnable part as raw JSON; repeatCount 0
        // runs each task once straight away.
        String task = "{\"taskName\":\"%s\",\"userName\":\"admin\",\"enabled\":true,\"runnableType\":\"%s\",\"conditionType\":\"SCHEDULE\","
                + "\"schedule\":{\"repeatCount\":0},%s}";
        assertEquals(204, call("POST", "/schedule/tasks", ADMIN, null, "application/json",
                task.formatted("nightlyJob", "JOB", "\"job\":{\"name\":\"AuditedJob\"}")).statusCode());
        assertEquals(204, call("POST", "/schedule/tasks", ADMIN, null, "application/json",
                task.formatted("nightlyFlow", "PROCESS", "\"processflow\":{\"name\":\"AuditedFlow\"}")).statusCode());
        // Setting the Greeting option updates the Echo service, which the audit log records as an
        // Update.
        assertEquals(200, call("POST", "/serviceoptions/Echo/options/Greeting", ADMIN, null, "text/plain", "Hi").statusCode());

        // both ran with nobody signed in, as the system account
        JsonNode tasks = audited("Task", 2);
        // The job writes the columns as name,id, so input id,name with 1,ann comes out as name,id
        // with ann,1.
        assertEquals("name,id\nann,1", Files.readString(dir.resolve("job.out")).replace("\r", "").trim());
        assertEquals("name,id\nann,1", Files.readString(dir.resolve("flow.out")).replace("\r", "").trim());
        assertEquals(2, tasks.size(), tasks.toString());
        // Each task entry names one of the two tasks, records Execute by user admin, and carries
        // INFO as its level in the additional data.
        for (JsonNode entry : tasks) {
            assertTrue(entry.get("entityName").asText().matches("nightlyJob|nightlyFlow"), entry.toString());
            assertEquals("Execute", entry.get("action").asText());
            assertEquals("admin", entry.get("user").asText());
            assertEquals("INFO", entry.get("additional").get("level").asText());
        }
        // Waits for the one service update entry.
        JsonNode services = audited("Service", 1);
        assertEquals(1, services.size(), services.toString());
        JsonNode service = services.get(0);
        assertEquals("Echo", service.get("entityName").asText());
        assertEquals("Update", service.get("action").asText());
        assertEquals("admin", service.get("user").asText());
        // The CSV report holds both task runs and the service update.
        String csv = call("GET", "/auditlog/report/csv", ADMIN, null, null, null).body();
        assertTrue(csv.contains("nightlyJob") && csv.contains("nightlyFlow") && csv.contains("Echo"), csv);
    }
}
