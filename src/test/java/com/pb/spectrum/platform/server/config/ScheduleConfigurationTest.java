/*
 * Starts the server once on free HTTP and Hazelcast ports, with its server directory in a fresh
 * temporary folder, and drives the scheduling endpoints under /managers/PlatformConfiguration.
 * Tasks are created either as JSON or in the raw form posted to /schedule/tasks/test, whose
 * schedule and runnable are XML strings; tests then poll for their effects with 30 second
 * deadlines and delete the user tasks they created. One test expects the task list to be empty at
 * its end, which holds only while every test deletes its own user tasks. Dataflows and process
 * flows are stored and exposed through the same REST base for the job, editor and backup tests,
 * and the last test drives the backup and archive runners directly without the server.
 */
package com.pb.spectrum.platform.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.runtime.core.task.archive.ArchiveRunner;
import com.pb.spectrum.platform.server.runtime.core.task.backup.BackupRunner;

/** Scheduled tasks (M/schedule) through the started server: stored, scheduled in Quartz and run. */
public class ScheduleConfigurationTest {

    /**
     * Set as the admin password before start and sent by call as Basic credentials.
     */
    static final String PASSWORD = "schedule-admin-secret";
    /**
     * Shared mapper for reading task lists and task details into trees.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    static ConfigurableApplicationContext context;
    static String base;
    /**
     * Temporary folder holding the server directory and the input and output files of the tests.
     */
    static Path dir;

    /**
     * The operating system picks a free port for a socket on port 0; the socket is closed so the
     * server can bind the port.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        int port = freePort();
        dir = Files.createTempDirectory("schedule-test");
        System.setProperty("spectrum.http.port", Integer.toString(port));
        // A second free port for Hazelcast, chosen separately from the HTTP port.
        System.setProperty("spectrum.hazelcast.port", Integer.toString(freePort()));
        System.setProperty("spectrum.admin.password", PASSWORD);
        // Points the server directory into the temporary folder, so stored tasks, flows and
        // backups go there; the backup test finds its folder under CommonSystemUtils.SERVER_DIR.
        System.setProperty("g1.server.dir", dir.resolve("server").toString());
        context = PlatformServer.start();
        // No trailing slash, so paths passed to call start with a slash.
        base = "http://localhost:" + port + "/managers/PlatformConfiguration";
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    static HttpResponse<String> call(String method, String path, String type, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "application/json, */*")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (type != null) {
            request.header("Content-Type", type);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A hot-folder task: *.txt files in {@code in} start process flow PfNone, then are deleted. */
    static String hotFileTask(String name, String schedule, Path in, Path work) {
        // The schedule is inserted as a raw JSON object, and the paths are inserted without
        // escaping; the task watches in for *.txt, works in work and runs process flow PfNone.
        return "{\"taskName\":\"" + name + "\",\"userName\":\"admin\",\"enabled\":true,\"runnableType\":\"HOTFILE\","
                + "\"conditionType\":\"SCHEDULE\",\"schedule\":" + schedule + ",\"hotfile\":{\"files\":{\"file\":[{\"wildcard\":\"*.txt\","
                + "\"count\":\"2\",\"monitorPath\":\"" + in + "\"}]},\"configName\":\"" + name + "\",\"workingPath\":\"" + work
                + "\",\"postAction\":{\"value\":\"DELETE\"},\"logicOperator\":\"AND\",\"processflow\":{\"name\":\"PfNone\"}}}";
    }

    /**
     * Reads the whole task list on every call and returns the first task with that name, or null
     * if none; the polling loops call it repeatedly.
     */
    static JsonNode task(String name) throws Exception {
        for (JsonNode task : JSON.readTree(call("GET", "/schedule/tasks", null, null).body())) {
            if (task.get("taskName").asText().equals(name)) {
                return task;
            }
        }
        return null;
    }

    @Test
    void hotFileTaskMovesItsTriggerFilesAndItsFileActionDeletesThem() throws Exception {
        // Two .txt files match the wildcard, while keep.csv does not and must stay where it is.
        Path in = Files.createDirectories(dir.resolve("in"));
        Path work = dir.resolve("work");
        Files.writeString(in.resolve("one.txt"), "1");
        Files.writeString(in.resolve("two.txt"), "2");
        Files.writeString(in.resolve("keep.csv"), "3");
        // repeatCount -1 is Quartz's repeat-indefinitely value, so the task fires every interval
        // until deleted.
        String every2s = "{\"interval\":2,\"repeatCount\":-1}";
        assertEquals(204, call("POST", "/schedule/tasks", "application/json", hotFileTask("hot", every2s, in, work)).statusCode());
        // The loop waits until one.txt has left in and the working folder exists and is empty,
        // that is, files moved and then deleted, or until 30 s pass; the assertions after it
        // decide the result either way.
        long end = System.currentTimeMillis() + 30000;
        while ((Files.exists(in.resolve("one.txt")) || !Files.isDirectory(work) || Files.list(work).count() > 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(250);
        }
        // moved to the working folder by the HOTFILE runner, deleted there by the FILE post task
        assertFalse(Files.exists(in.resolve("one.txt")) || Files.exists(in.resolve("two.txt")));
        assertTrue(Files.isDirectory(work));
        assertEquals(0, Files.list(work).count());
        assertTrue(Files.exists(in.resolve("keep.csv")));
        // lastRun is set once the task has run.
        JsonNode task = task("hot");
        assertFalse(task.get("lastRun").isNull(), task.toString());
        // Deleting stops the every-interval trigger and keeps the task out of the list checked as
        // empty in another test.
        assertEquals(204, call("DELETE", "/schedule/tasks/" + task.get("id").asText(), null, null).statusCode());
    }

    /** The raw form of a task (/schedule/tasks/test): schedule and runnable as XML. */
    static String rawTask(String name, String runnableType, String scheduleXml, String runnableXml) {
        // The XML is embedded as JSON strings without escaping, so it must not contain double
        // quotes; the XML passed here has none.
        return "{\"name\":\"" + name + "\",\"userName\":\"admin\",\"runnableType\":\"" + runnableType + "\",\"conditionType\":\"SCHEDULE\","
                + "\"conditionXml\":\"" + scheduleXml + "\",\"runnableXml\":\"" + runnableXml + "\",\"enabled\":true}";
    }

    @Test
    void tasksAreListedUpdatedDisabledAndDeleted() throws Exception {
        // a maintenance task is stored and scheduled, but the list shows only the user tasks
        assertEquals(204, call("POST", "/schedule/tasks/test", "application/json", rawTask("licence", "LICENSE_UPDATE",
                "<schedule><cronExpression>0 0 2 * * ?</cronExpression></schedule>", "<license/>")).statusCode());
        // Quartz cron fields are seconds, minutes, hours, day of month, month and day of week, so
        // this fires daily at 03:00:00.
        String nightly = "{\"cronExpression\":\"0 0 3 * * ?\"}";
        assertEquals(204, call("POST", "/schedule/tasks", "application/json",
                hotFileTask("nightly", nightly, dir.resolve("n-in"), dir.resolve("n-work"))).statusCode());
        // The id is taken from the list, then the full task is fetched by id as an ObjectNode so
        // its fields can be edited in place and sent back.
        String id = task("nightly").get("id").asText();
        ObjectNode task = (ObjectNode) JSON.readTree(call("GET", "/schedule/tasks/" + id, null, null).body());
        assertEquals("0 0 3 * * ?", task.get("schedule").get("cronExpression").asText());
        assertFalse(task.get("nextRun").isNull());

        ((ObjectNode) task.get("schedule")).put("cronExpression", "0 30 4 * * ?");
        task.put("taskName", "nightly2");
        assertEquals(204, call("PUT", "/schedule/tasks/" + id, "application/json", task.toString()).statusCode());
        // Found under the new name with the new cron, and its next run differs since 04:30 and
        // 03:00 give different next fire times.
        JsonNode updated = task("nightly2");
        assertEquals("0 30 4 * * ?", updated.get("schedule").get("cronExpression").asText());
        assertNotEquals(task.get("nextRun").asText(), updated.get("nextRun").asText());

        // Disabling unschedules the task, so nextRun is null; enabling again gives it a next run.
        assertEquals(204, call("PUT", "/schedule/tasks/" + id + "/enabled", "application/json", "false").statusCode());
        JsonNode disabled = task("nightly2");
        assertFalse(disabled.get("enabled").asBoolean());
        assertTrue(disabled.get("nextRun").isNull());
        assertEquals(204, call("PUT", "/schedule/tasks/" + id + "/enabled", "application/json", "true").statusCode());
        assertFalse(task("nightly2").get("nextRun").isNull());

        // the raw form: condition and runnable as XML
        String raw = rawTask("raw", "PROCESS", "<schedule><cronExpression>0 0 5 * * ?</cronExpression></schedule>",
                "<processflow><name>PfRaw</name></processflow>");
        assertEquals(204, call("POST", "/schedule/tasks/test", "application/json", raw).statusCode());
        JsonNode rawTask = task("raw");
        assertEquals("PfRaw", rawTask.get("processflow").get("name").asText());
        assertFalse(rawTask.get("nextRun").isNull());

        assertEquals(204, call("DELETE", "/schedule/tasks/" + id, null, null).statusCode());
        assertEquals(204, call("DELETE", "/schedule/tasks/" + rawTask.get("id").asText(), null, null).statusCode());
        // After the delete the id is unknown and answers 404.
        assertEquals(404, call("GET", "/schedule/tasks/" + id, null, null).statusCode());
        // The licence task still exists but is hidden, and this test's two user tasks are deleted,
        // so the list is empty.
        assertEquals("[]", call("GET", "/schedule/tasks", null, null).body());
    }

    /** An exposed job dataflow copying the name and city columns of one delimited file to another. */
    static void exposeJob(String name, Path in, Path out) throws Exception {
        // Five %s: stage id, stage name, label, file path and the ports XML; both stages use the
        // fields name and city.
        String stage = """
                <stage id="%s"><stage_name>%s</stage_name><label>%s</label>
                    <settings><delimited_file><location><path>%s</path><protocol>file</protocol></location><fields>name,city</fields></delimited_file></settings>
                    <options/>%s<num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size></stage>
                """;
        // The name fills the dataflow id and name; the reader sends its out port into channel c1,
        // its error port is left unconnected, and the writer takes c1 on its in port.
        String job = """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                <dataflow id="%s-1" name="%s" version="1" type="Job"><properties/><stages>%s%s</stages>
                    <channels><channel id="c1"><field_transformers/></channel></channels>
                    <inputs/><outputs/><options/><reports/><notifications/><service_exposures/></dataflow>
                """.formatted(name, name,
                stage.formatted("s1", "Read from Delimited File", "Read People", in, "<input_ports/><output_ports>"
                        + "<output_port id=\"p1\"><name>out</name><channel>c1</channel></output_port>"
                        + "<output_port id=\"p3\"><name>error_port</name></output_port></output_ports>"),
                stage.formatted("s2", "Write to Delimited File", "Write People", out,
                        "<input_ports><input_port id=\"p2\"><name>in</name><channel>c1</channel></input_port></input_ports><output_ports/>"));
        // The dataflow is stored, then exposed; the editor test shows an unexposed name answers
        // false on exposedjob.
        assertEquals(200, call("POST", "/dataflows/false", "application/xml", job).statusCode());
        assertEquals(200, call("PUT", "/dataflows/" + name + "/exposed", "application/json", "true").statusCode());
    }

    @Test
    void jobTaskRunsItsExposedJob() throws Exception {
        // A header line and two records, which the job should copy unchanged.
        Path in = Files.writeString(dir.resolve("crew.csv"), "name,city\nann,oslo\nbob,rome\n");
        Path out = dir.resolve("crew.out");
        exposeJob("SchedRun", in, out);
        // repeatCount 0 without interval or cron fires once; afterwards the task has no next run.
        String once = "{\"taskName\":\"runOnce\",\"userName\":\"admin\",\"enabled\":true,\"runnableType\":\"JOB\","
                + "\"conditionType\":\"SCHEDULE\",\"schedule\":{\"repeatCount\":0},\"job\":{\"name\":\"SchedRun\"}}";
        assertEquals(204, call("POST", "/schedule/tasks", "application/json", once).statusCode());
        long end = System.currentTimeMillis() + 30000;
        // Polls until the task reports a last run or 30 s pass.
        while (task("runOnce").get("lastRun").isNull() && System.currentTimeMillis() < end) {
            Thread.sleep(250);
        }
        // Carriage returns are stripped so the comparison holds whatever line ending the writer
        // uses.
        assertEquals("name,city\nann,oslo\nbob,rome\n", Files.readString(out).replace("\r", ""));
        JsonNode task = task("runOnce");
        assertTrue(task.get("nextRun").isNull(), task.toString());
        assertEquals(204, call("DELETE", "/schedule/tasks/" + task.get("id").asText(), null, null).statusCode());
    }

    @Test
    void editorLooksUpExposedFlowsAndTheJobsStreams() throws Exception {
        // Before exposing, the name is not an exposed job and the body is the plain word false.
        assertEquals("false", call("GET", "/schedule/exposedjob/SchedJob", null, null).body());
        exposeJob("SchedJob", dir.resolve("people.csv"), dir.resolve("people.out"));
        // A process flow with one JobActivity that runs SchedJob, then imported and exposed.
        String flow = "<processflow><name>PfSched</name><activities><activity activityId=\"a1\"><activityName>SchedJob</activityName>"
                + "<type>com.g1.dcg.server.processflow.activities.job.JobActivity</type><label>Run</label><inputs/><outputs/></activity>"
                + "</activities><transitions/><notifications/></processflow>";
        assertEquals(200, call("POST", "/processflows/import/false", "application/xml", flow).statusCode());
        assertEquals(200, call("PUT", "/processflows/PfSched/exposed", "application/json", "true").statusCode());

        String names = call("GET", "/schedule/flownames", null, null).body();
        // Process flows carry the .pf suffix and dataflows .df; the check requires PfSched.pf as
        // the first entry, ahead of the dataflow names.
        assertTrue(names.startsWith("[\"PfSched.pf\",") && names.contains("\"SchedJob.df\""), names);
        assertEquals("true", call("GET", "/schedule/exposedjob/SchedJob", null, null).body());
        assertEquals("false", call("GET", "/schedule/exposedjob/NoSuchJob", null, null).body());
        JsonNode detail = JSON.readTree(call("GET", "/schedule/jobdetail/SchedJob", null, null).body());
        // Locations follow the stage order: the first is the reader, named by its label, the
        // second the writer's path with a file: prefix.
        assertEquals("Read People", detail.get("stageStreamLocations").get(0).get("stageName").asText());
        String out = detail.get("stageStreamLocations").get(1).get("location").asText();
        assertTrue(out.startsWith("file:") && out.endsWith(dir.resolve("people.out").toString()), out);
        // The dataflow's notifications element is empty, so no notification is configured.
        assertFalse(detail.get("notificationConfigured").asBoolean());
    }

    @Test
    void invalidSchedulesDuplicateNamesAndUnknownIdsAreRefused() throws Exception {
        // every day is not a cron expression, so the task is refused with 406 and not stored.
        HttpResponse<String> badCron = call("POST", "/schedule/tasks", "application/json",
                hotFileTask("bad", "{\"cronExpression\":\"every day\"}", dir.resolve("b-in"), dir.resolve("b-work")));
        assertEquals(406, badCron.statusCode());
        assertTrue(task("bad") == null);

        String hourly = "{\"cronExpression\":\"0 0 * * * ?\"}";
        assertEquals(204, call("POST", "/schedule/tasks", "application/json",
                hotFileTask("twice", hourly, dir.resolve("t-in"), dir.resolve("t-work"))).statusCode());
        // A second task with the same name is refused with 409.
        assertEquals(409, call("POST", "/schedule/tasks", "application/json",
                hotFileTask("twice", hourly, dir.resolve("t-in"), dir.resolve("t-work"))).statusCode());
        assertEquals(204, call("DELETE", "/schedule/tasks/" + task("twice").get("id").asText(), null, null).statusCode());

        // An unknown id answers 404 on read and on enable, and 500 on delete.
        assertEquals(404, call("GET", "/schedule/tasks/no-such-id", null, null).statusCode());
        assertEquals(404, call("PUT", "/schedule/tasks/no-such-id/enabled", "application/json", "true").statusCode());
        assertEquals(500, call("DELETE", "/schedule/tasks/no-such-id", null, null).statusCode());
    }

    @Test
    void backupTaskWritesTheStoredDataflowsAndProcessFlows() throws Exception {
        // Stores a dataflow and a process flow, so the backup holds one file of each kind.
        exposeJob("TaskBackup", dir.resolve("backup.csv"), dir.resolve("backup.out"));
        String flow = "<processflow><name>PfBackup</name><activities><activity activityId=\"a1\"><activityName>TaskBackup</activityName>"
                + "<type>com.g1.dcg.server.processflow.activities.job.JobActivity</type><label>Run</label><inputs/><outputs/></activity>"
                + "</activities><transitions/><notifications/></processflow>";
        assertEquals(200, call("POST", "/processflows/import/false", "application/xml", flow).statusCode());
        // Backups are written to a backup folder in the server directory set in start.
        Path backups = Path.of(CommonSystemUtils.SERVER_DIR, "backup");
        // A raw BACKUP task with repeatCount 0 runs once straight away.
        assertEquals(204, call("POST", "/schedule/tasks/test", "application/json",
                rawTask("backup", "BACKUP", "<schedule><repeatCount>0</repeatCount></schedule>", "<backup/>")).statusCode());
        Path folder = null;
        long end = System.currentTimeMillis() + 30000;
        // Every 250 ms, for up to 30 s, looks for a backup folder whose PfBackup.pf has content;
        // File.length gives 0 for a missing file, so a folder still being written is skipped.
        while (folder == null && System.currentTimeMillis() < end) {
            Thread.sleep(250);
            // The directory stream is closed each pass; before the backup folder exists an empty
            // stream is used.
            try (Stream<Path> folders = Files.isDirectory(backups) ? Files.list(backups) : Stream.empty()) {
                folder = folders.filter(f -> f.resolve("PfBackup.pf").toFile().length() > 0).findFirst().orElse(null);
            }
        }
        try {
            assertTrue(folder != null, "no backup in " + backups);
            // The folder is named by eight digits, a dash and nine digits.
            assertTrue(folder.getFileName().toString().matches("\\d{8}-\\d{9}"), folder.toString());
            // Each backed-up file must equal what the export endpoint returns for the same flow.
            assertEquals(call("GET", "/dataflows/TaskBackup/false", null, null).body(), Files.readString(folder.resolve("TaskBackup.df")));
            assertEquals(call("GET", "/processflows/PfBackup/export", null, null).body(), Files.readString(folder.resolve("PfBackup.pf")));
        } finally {
            // Removes the backups even when an assertion fails.
            FileSystemUtils.deleteRecursively(backups);
        }
    }

    @Test
    void aFailedBackupOrArchiveIsKeptAsTheRunnersException() {
        // The runners are built directly, without the server; the failing backup and archive
        // targets are given as lambdas.
        BackupRunner backup = new BackupRunner();
        backup.setBackupable(() -> { throw new IOException("backup target not writable"); });
        // runTask does not throw; the IOException is kept in getExceptions, whose list toString
        // shows the class name and message.
        backup.runTask();
        assertEquals("[java.io.IOException: backup target not writable]", backup.getExceptions().toString());
        ArchiveRunner archive = new ArchiveRunner();
        archive.setArchivable(() -> { throw new IOException("archive target not writable"); });
        archive.runTask();
        assertEquals("[java.io.IOException: archive target not writable]", archive.getExceptions().toString());
    }
}
