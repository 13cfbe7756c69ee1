/*
 * Checks report generation end to end on a local platform server running in this JVM. Setup
 * creates an in-memory Derby table of two people and a JDBC connection named people pointing at
 * it, and registers a report template PeopleReport whose own query reads that table. importJob
 * builds a job with FlowHistoryTest.jobXml plus one report entry per output format. The first test
 * runs such a job and fetches each report, the second checks that an unknown template and an
 * unknown report id are refused, and the third calls the runtime manager directly to check
 * per-server template registration. call asserts status 200 and returns text, while send returns
 * raw bytes for binary replies.
 */
package com.pb.spectrum.platform.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.runtime.core.report.impl.ReportRuntimeManagerImpl;

/** A job naming an imported report template makes its reports after the run; they are listed (M/flows) and downloaded (M/jobs). */
public class ReportTest {

    static final String PASSWORD = "reports-admin-secret";
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Report template: the JobID parameter goes into the title and each row prints as ID then
     * NAME, ordered by ID. The first test therefore looks for "Job <jobId>", "1 Ann" and "2 Bob".
     */
    static final String TEMPLATE = """
            <?xml version="1.0" encoding="UTF-8"?>
            <jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="PeopleReport" language="groovy"
                          pageWidth="400" pageHeight="300" columnWidth="360" leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
                <parameter name="JobID" class="java.lang.String"/>
                <queryString><![CDATA[SELECT ID, NAME FROM PEOPLE ORDER BY ID]]></queryString>
                <field name="ID" class="java.lang.Integer"/>
                <field name="NAME" class="java.lang.String"/>
                <title><band height="20"><textField><reportElement x="0" y="0" width="360" height="20"/>
                    <textFieldExpression><![CDATA["Job " + $P{JobID}]]></textFieldExpression></textField></band></title>
                <detail><band height="20"><textField><reportElement x="0" y="0" width="360" height="20"/>
                    <textFieldExpression><![CDATA[$F{ID} + " " + $F{NAME}]]></textFieldExpression></textField></band></detail>
            </jasperReport>
            """;
    @TempDir
    static Path dir;
    static ConfigurableApplicationContext context;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Lets the OS choose a port and closes the socket before the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.admin.password", PASSWORD);
        context = PlatformServer.start();
        base = "http://localhost:" + port + "/managers/PlatformConfiguration";
        // create=true makes Derby create the in-memory database reportpeople, which lasts while
        // this JVM runs.
        try (Connection connection = DriverManager.getConnection("jdbc:derby:memory:reportpeople;create=true");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE PEOPLE (ID INT, NAME VARCHAR(20))");
            statement.execute("INSERT INTO PEOPLE VALUES (1, 'Ann'), (2, 'Bob')");
        }
        // The connection's database name matches the in-memory database, and report entries refer
        // to it as people.
        call("POST", "/resourceconnections/connections", "application/json",
                "{\"name\":\"people\",\"typeName\":\"JDBC\",\"properties\":{\"driver\":\"Derby\",\"database\":\"reportpeople\"}}");
        // The template is registered on the runtime manager bean directly, not over HTTP, under
        // the id PeopleReport.
        ReportTemplateDefinition template = new ReportTemplateDefinition();
        template.setId("PeopleReport");
        template.setTemplate(TEMPLATE.getBytes(StandardCharsets.UTF_8));
        context.getBean(ReportRuntimeManagerImpl.class).registerTemplate(template);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    static HttpResponse<byte[]> send(String method, String path, String type, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Accept", "application/json, */*")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (type != null) {
            request.header("Content-Type", type);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Decodes the body as UTF-8 and fails with the method, path and text when the status is not
     * 200.
     */
    static String call(String method, String path, String type, String body) throws Exception {
        HttpResponse<byte[]> reply = send(method, path, type, body);
        String text = new String(reply.body(), StandardCharsets.UTF_8);
        assertEquals(200, reply.statusCode(), method + " " + path + ": " + text);
        return text;
    }

    static Map<String, Object> map(String text) throws Exception {
        return JSON.readValue(text, new TypeReference<Map<String, Object>>() { });
    }

    /** Imports a job copying a file, with one report per format on the template's own query. */
    static void importJob(String name, String templateName, String... formats) throws Exception {
        // Two input records, copied by the job to name-out.txt.
        Path input = dir.resolve(name + ".csv");
        Files.writeString(input, "1,Ann\n2,Bob\n");
        StringBuilder reports = new StringBuilder();
        for (String format : formats) {
            // One report per format, with id r-<format> and label "People <format>". Each uses the
            // template's own query against the people connection, and the label later becomes the
            // download file name.
            reports.append("<report id=\"r-").append(format).append("\"><label>People ").append(format).append("</label>")
                    .append("<report_template_name>").append(templateName).append("</report_template_name>")
                    .append("<output_format>").append(format).append("</output_format>")
                    .append("<use_embedded_query>true</use_embedded_query><data_source_connection_name>people</data_source_connection_name></report>");
        }
        // Job XML comes from FlowHistoryTest.jobXml, which receives the report elements as text.
        String xml = FlowHistoryTest.jobXml(name, input, dir.resolve(name + "-out.txt"), reports.toString());
        call("POST", "/dataflows/true", "application/xml", xml);
    }

    @Test
    void jobMakesItsReportsWhichAreListedAndDownloaded() throws Exception {
        importJob("ReportPeople", "PeopleReport", "txt", "pdf", "html");
        call("PUT", "/dataflows/ReportPeople/exposed", "application/json", "true");
        String jobId = map(call("POST", "/jobs/submit/ReportPeople", "application/json", "{}")).get("jobId").toString();
        String status = "running";
        // Polls up to 100 times at 100 ms while the status is ready, running or reporting, which
        // lets the reports finish before the check.
        for (int i = 0; i < 100 && List.of("ready", "running", "reporting").contains(status); i++) {
            Thread.sleep(100);
            status = map(call("GET", "/jobs/" + jobId + "/status", null, null)).get("status").toString();
        }
        assertEquals("succeeded", status);

        List<Map<String, Object>> reports = JSON.readValue(call("GET", "/flows/reports/" + jobId, null, null),
                new TypeReference<List<Map<String, Object>>>() { });
        // Keys report ids by output format. toMap throws on a duplicate format, and a size of 3
        // confirms one report per requested format.
        Map<Object, Object> ids = reports.stream().collect(Collectors.toMap(r -> r.get("outputFormat"), r -> r.get("id")));
        assertEquals(3, ids.size(), reports.toString());

        String txt = call("GET", "/jobs/report/" + ids.get("txt"), null, null);
        assertTrue(txt.contains("Job " + jobId) && txt.contains("1 Ann") && txt.contains("2 Bob"), txt);
        HttpResponse<byte[]> pdf = send("GET", "/jobs/report/" + ids.get("pdf"), null, null);
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        // A PDF body starts with the five bytes %PDF-, read here as ISO-8859-1.
        assertTrue(new String(pdf.body(), 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));
        String html = call("GET", "/jobs/report/" + ids.get("html"), null, null);
        assertTrue(html.contains("<html") && html.contains("2 Bob"), html);
        // The flows endpoint serves the same report as an attachment named from its label plus the
        // format's extension.
        HttpResponse<byte[]> file = send("GET", "/flows/report/" + ids.get("pdf"), null, null);
        assertEquals("attachment; filename=\"People pdf.pdf\"", file.headers().firstValue("Content-Disposition").orElse(""));
    }

    @Test
    void unknownTemplateAndUnknownReportAreRefused() throws Exception {
        // Importing a job that names a missing template succeeds; the failure surfaces only when
        // the job is exposed, as the next lines check.
        importJob("ReportNoTemplate", "NoSuchReport", "txt");
        HttpResponse<byte[]> expose = send("PUT", "/dataflows/ReportNoTemplate/exposed", "application/json", "true");
        String reply = new String(expose.body(), StandardCharsets.UTF_8);
        assertTrue(expose.statusCode() >= 400 && reply.contains("Unable to find report template: NoSuchReport"), expose.statusCode() + " " + reply);
        assertTrue(send("GET", "/jobs/report/nosuch", null, null).statusCode() >= 400);
    }

    @Test
    void aTemplateRegisteredForTwoServersIsUnregisteredForEach() throws Exception {
        ReportRuntimeManagerImpl reports = context.getBean(ReportRuntimeManagerImpl.class);
        ReportTemplateSpecification shared = new ReportTemplateSpecification();
        // Gives the copy the name SharedReport inside its XML. The spec gets no id, and lookups
        // below find it by that name.
        shared.setTemplate(TEMPLATE.replace("name=\"PeopleReport\"", "name=\"SharedReport\"").getBytes(StandardCharsets.UTF_8));
        ServerDefinition first = new ServerDefinition("first", "first");
        ServerDefinition second = new ServerDefinition("second", "second");
        reports.registerTemplate(shared, first);
        reports.registerTemplate(shared, second);
        // After unregistering for one of the two servers, the template stays available; only
        // removing the second registration drops it.
        reports.unregisterTemplate(shared, first);
        assertNotNull(reports.getReportTemplate("SharedReport"));
        reports.unregisterTemplate(shared, second);
        assertNull(reports.getReportTemplate("SharedReport"));
    }
}
