/*
 * Integration tests of the flow history (/flows) and process flow endpoints, run against one
 * server started with its server directory inside a JUnit temp dir. Jobs are imported as dataflow
 * XML, exposed, submitted, and polled until they finish, and the resulting runs are then searched,
 * counted, shown, exported to an xlsx workbook, deleted, nested under a process flow, and
 * archived. send builds an authenticated request and keeps the raw bytes; call also requires 200
 * and decodes the body as UTF-8; json parses with the shared mapper; history wraps a search query.
 * All tests share one server and its history, so searches filter on flow names that only one test
 * uses, while unfiltered searches check membership rather than exact lists.
 */
package com.pb.spectrum.platform.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;

/** Job and process flow runs in the flow history (M/flows) and the process flow history (M/processflows), over HTTP. */
public class FlowHistoryTest {

    static final String PASSWORD = "flows-admin-secret";
    static final ObjectMapper JSON = new ObjectMapper();
    @TempDir
    static Path dir;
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
        // Set before PlatformServer.start() so that it is in place when the server starts.
        System.setProperty("g1.server.dir", dir.resolve("server").toString());
        context = PlatformServer.start();
        base = "http://localhost:" + port + "/managers/PlatformConfiguration";
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Returns the response whatever its status. The body is kept as bytes so a binary workbook
     * export stays intact, and the Accept header also allows any type for that export. A null body
     * sends none and a null type sends no Content-Type.
     */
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

    static String call(String method, String path, String type, String body) throws Exception {
        HttpResponse<byte[]> reply = send(method, path, type, body);
        String text = new String(reply.body(), StandardCharsets.UTF_8);
        // A non-200 reply fails with the method, path and body in the message.
        assertEquals(200, reply.statusCode(), method + " " + path + ": " + text);
        return text;
    }

    static <T> T json(String text, TypeReference<T> type) throws Exception {
        return JSON.readValue(text, type);
    }

    /** A job dataflow copying id,name lines from input to output, with the given report elements. */
    static String jobXml(String name, Path input, Path output, String reports) {
        // %1$s is the job name, used both in the id "name-1" and in the name; %2$s and %3$s are
        // the input and output paths; %4$s goes inside the reports element. Stage s1 reads id,name
        // and s2 writes name,id over channel c1, so the input line "1,Ann" comes out as "Ann,1".
        return """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                <dataflow id="%1$s-1" name="%1$s" version="1" type="Job">
                    <properties/>
                    <stages>
                        <stage id="s1">
                            <stage_name>Read from Delimited File</stage_name>
                            <label>Read</label>
                            <settings><delimited_file><location><path>%2$s</path><protocol>file</protocol></location><fields>id,name</fields></delimited_file></settings>
                            <options/>
                            <input_ports/>
                            <output_ports><output_port id="p1"><name>out</name><channel>c1</channel></output_port><output_port id="p3"><name>error_port</name></output_port></output_ports>
                            <num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size>
                        </stage>
                        <stage id="s2">
                            <stage_name>Write to Delimited File</stage_name>
                            <label>Write</label>
                            <settings><delimited_file><location><path>%3$s</path></location><fields>name,id</fields></delimited_file></settings>
                            <options/>
                            <input_ports><input_port id="p2"><name>in</name><channel>c1</channel></input_port></input_ports>
                            <output_ports/>
                            <num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size>
                        </stage>
                    </stages>
                    <channels><channel id="c1"><field_transformers/></channel></channels>
                    <inputs/><outputs/><options/><reports>%4$s</reports><notifications/><service_exposures/>
                </dataflow>
                """.formatted(name, input, output, reports);
    }

    /** Imports and exposes a job copying id,name lines from input to output. */
    static void importJob(String name, Path input, Path output) throws Exception {
        String xml = jobXml(name, input, output, "");
        // Imports with the "true" flag, then exposes the job so it can be submitted by name and
        // used as a process flow activity.
        call("POST", "/dataflows/true", "application/xml", xml);
        call("PUT", "/dataflows/" + name + "/exposed", "application/json", "true");
    }

    /** Submits the job and waits for its end; its run id. */
    static String runJob(String name) throws Exception {
        // The submit reply is a JSON object whose jobId is the run id.
        String jobId = json(call("POST", "/jobs/submit/" + name, "application/json", "{}"), new TypeReference<Map<String, Object>>() { })
                .get("jobId").toString();
        // Polls up to 100 × 100 ms = 10 s. Any status other than ready or running counts as the
        // end, and that status must be succeeded.
        for (int i = 0; i < 100; i++) {
            String status = json(call("GET", "/jobs/" + jobId + "/status", null, null), new TypeReference<Map<String, Object>>() { })
                    .get("status").toString();
            if (!status.equals("ready") && !status.equals("running")) {
                assertEquals("succeeded", status);
                return jobId;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job " + name + " did not end");
    }

    /**
     * The query is appended as it is; an empty query gives "/flows/history?", which the tests use
     * as an unfiltered search.
     */
    static List<Map<String, Object>> history(String query) throws Exception {
        return json(call("GET", "/flows/history?" + query, null, null), new TypeReference<List<Map<String, Object>>>() { });
    }

    @Test
    void jobRunsAreSearchedCountedShownExportedAndDeleted() throws Exception {
        Path input = dir.resolve("people.csv");
        Files.writeString(input, "1,Ann\n2,Bob\n3,Cy\n");
        importJob("HistPeople", input, dir.resolve("people-out.txt"));
        String first = runJob("HistPeople");
        String second = runJob("HistPeople");

        List<Map<String, Object>> runs = history("field=name&operator=equals&from=HistPeople");
        assertEquals(2, runs.size(), runs.toString());
        // The test expects the earlier run first, with three input lines giving recordsSucceeded 3
        // and the submitting user recorded as admin.
        assertEquals(first, runs.get(0).get("id"));
        assertEquals("succeeded", runs.get(0).get("status"));
        assertEquals(3, runs.get(0).get("recordsSucceeded"));
        assertEquals("admin", runs.get(0).get("user"));
        assertEquals("2", call("GET", "/flows/history/count?field=name&operator=equals&from=HistPeople", null, null));
        // Counting also filters on numeric fields: both HistPeople runs copied 3 records.
        assertEquals("2", call("GET", "/flows/history/count?field=recordsSucceeded&operator=equals&from=3", null, null));
        // The id field is searched by the run's flowNum, and the result is still the same run id.
        assertEquals(first, history("field=id&operator=equals&from=" + runs.get(0).get("flowNum")).get(0).get("id"));

        Map<String, Object> detail = json(call("GET", "/flows/history/" + second, null, null), new TypeReference<Map<String, Object>>() { });
        assertEquals("HistPeople", detail.get("name"));
        assertEquals("job", detail.get("flowType"));
        // The job was imported with an empty reports element, so its report list is an empty JSON
        // array.
        assertEquals("[]", call("GET", "/flows/reports/" + second, null, null));

        HttpResponse<byte[]> export = send("GET", "/flows/export?field=name&operator=equals&from=HistPeople", null, null);
        assertEquals(200, export.statusCode());
        // The export is an xlsx workbook: row 0 holds headers, with "Name" in column 1, and each
        // following row is one matching run.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export.body()))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("Name", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("HistPeople", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("HistPeople", sheet.getRow(2).getCell(1).getStringCellValue());
        }

        call("DELETE", "/flows/history/job/" + first, null, null);
        assertEquals(List.of(second), history("field=name&operator=equals&from=HistPeople").stream().map(r -> r.get("id")).toList());
        // Deleting a run that is already gone gives 422 instead of succeeding again.
        assertEquals(422, send("DELETE", "/flows/history/job/" + first, null, null).statusCode());
    }

    @Test
    void processFlowRunIsInBothHistories() throws Exception {
        Path input = dir.resolve("cities.csv");
        Files.writeString(input, "1,Boston\n2,Denver\n");
        Path output = dir.resolve("cities-out.txt");
        importJob("HistCities", input, output);
        // A process flow with a single JobActivity whose activityName is the imported job; its
        // label "Copy Cities" is used later as the child path segment.
        String pf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><processflow><name>HistFlow</name><activities>"
                + "<activity activityId=\"a1\"><activityName>HistCities</activityName>"
                + "<type>com.g1.dcg.server.processflow.activities.job.JobActivity</type><label>Copy Cities</label><inputs/><outputs/></activity>"
                + "</activities><transitions/><notifications/></processflow>";
        call("POST", "/processflows/import/true", "application/xml", pf);
        // The status window starts a second before submission so that it surely includes this run.
        long from = System.currentTimeMillis() - 1000;
        // The submit reply body is the process flow run id.
        String processId = call("PUT", "/processflows/HistFlow/submit", null, null);

        List<Map<String, Object>> statuses = null;
        for (int i = 0; i < 100; i++) {
            // The window's end is moved to a second past the current time on each poll, so runs
            // that finish later still fall inside it.
            statuses = json(call("GET", "/processflows/HistFlow/status/" + from + "/" + (System.currentTimeMillis() + 1000), null, null),
                    new TypeReference<List<Map<String, Object>>>() { });
            // Stops once there is exactly one run and its state is no longer ready or running.
            if (statuses.size() == 1 && !List.of("ready", "running").contains(statuses.get(0).get("state"))) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(processId, statuses.get(0).get("id"));
        assertEquals("succeeded", statuses.get(0).get("state"), statuses.toString());
        // The job writes name,id, so "1,Boston" becomes "Boston,1", and commas are turned into "|"
        // before the comparison.
        assertEquals(List.of("Boston|1", "Denver|2"), Files.readAllLines(output).stream().map(l -> l.replace(',', '|')).toList());

        List<Map<String, Object>> flows = history("field=type&operator=equals&from=processflow");
        assertEquals(List.of(processId), flows.stream().map(r -> r.get("id")).toList());
        // A child is addressed by the process run id followed by the activity label, with the
        // space URL-encoded.
        Map<String, Object> child = json(call("GET", "/flows/history/" + processId + "/Copy%20Cities", null, null),
                new TypeReference<Map<String, Object>>() { });
        assertEquals("succeeded", child.get("status"), child.toString());
        @SuppressWarnings("unchecked")
        Map<String, Object> job = (Map<String, Object>) child.get("item");
        assertEquals("HistCities", job.get("name"));
        assertEquals("admin", job.get("user"));
        assertEquals(2, job.get("recordsSucceeded"));
        // unfiltered, the job the process flow ran shows only under its process flow
        List<Object> all = history("").stream().map(r -> r.get("id")).toList();
        assertTrue(all.contains(processId) && !all.contains(job.get("id")), all.toString());

        call("DELETE", "/flows/history/processflow/" + processId, null, null);
        // After the delete, no process flow runs are left to count.
        assertEquals("0", call("GET", "/flows/history/count?field=type&operator=equals&from=processflow", null, null));
    }

    @Test
    void badSearchDateAndUnknownActionAreRefused() throws Exception {
        // An unparseable date is refused with an error status, and the body names the bad value.
        HttpResponse<byte[]> badDate = send("GET", "/flows/history?field=startTime&operator=on&from=yesterday", null, null);
        assertTrue(badDate.statusCode() >= 400, Integer.toString(badDate.statusCode()));
        assertTrue(new String(badDate.body(), StandardCharsets.UTF_8).contains("yesterday"));
        // An unknown action on an unknown job gives 422.
        assertEquals(422, send("POST", "/flows/job/nosuch/nosuch", "text/plain", "rewind").statusCode());
    }

    @Test
    void archiveTaskMovesFinishedRunsToAWorkbook() throws Exception {
        Path input = Files.writeString(dir.resolve("archive.csv"), "1,Ann\n");
        importJob("ArchJob", input, dir.resolve("archive-out.txt"));
        // Mutable because the process flow run id is appended next.
        List<String> runs = new ArrayList<String>(List.of(runJob("ArchJob"), runJob("ArchJob")));
        call("POST", "/processflows/import/true", "application/xml", "<processflow><name>ArchFlow</name><activities>"
                + "<activity activityId=\"a1\"><activityName>ArchJob</activityName><type>com.g1.dcg.server.processflow.activities.job.JobActivity"
                + "</type><label>Copy</label><inputs/><outputs/></activity></activities><transitions/><notifications/></processflow>");
        runs.add(call("PUT", "/processflows/ArchFlow/submit", null, null));
        // Waits up to 10 s for the ArchFlow run, matching on the map's string form
        // "status=succeeded".
        for (int i = 0; i < 100 && !history("field=name&operator=equals&from=ArchFlow").toString().contains("status=succeeded"); i++) {
            Thread.sleep(100);
        }
        Path archives = Path.of(CommonSystemUtils.SERVER_DIR, "archive");
        // Runs the archive task once through the task test endpoint, with repeatCount 0 and an
        // archive runnable; success is 204 with no content.
        assertEquals(204, send("POST", "/schedule/tasks/test", "application/json", "{\"name\":\"archive\",\"userName\":\"admin\",\"runnableType\":\"ARCHIVE\","
                + "\"conditionType\":\"SCHEDULE\",\"conditionXml\":\"<schedule><repeatCount>0</repeatCount></schedule>\",\"runnableXml\":\"<archive/>\",\"enabled\":true}").statusCode());
        // the runs leave the history once the workbook is written
        for (int i = 0; i < 300 && !history("field=name&operator=equals&from=ArchJob").isEmpty(); i++) {
            // Polls for up to 300 × 100 ms = 30 s.
            Thread.sleep(100);
        }
        // Opens the first file listed in the archive directory as a workbook; the finally block
        // deletes that directory so a later run does not find old workbooks.
        try (Stream<Path> files = Files.list(archives); XSSFWorkbook workbook = new XSSFWorkbook(files.findFirst().get().toFile())) {
            List<Object> left = history("").stream().map(r -> r.get("id")).toList();
            assertTrue(runs.stream().noneMatch(left::contains), left.toString());
            List<String> names = new ArrayList<String>();
            // Collects column 1 of every row, header row included, which is why the exact ArchJob
            // count below still holds.
            workbook.getSheetAt(0).forEach(row -> names.add(row.getCell(1).getStringCellValue()));
            // the two job runs, the process flow run and the job it ran
            assertEquals(3, Collections.frequency(names, "ArchJob"), names.toString());
            assertTrue(names.contains("ArchFlow"), names.toString());
        } finally {
            FileSystemUtils.deleteRecursively(archives);
        }
    }
}
