/*
 * Starts a platform server with a fresh logs directory in the repository, registers the Test Hold
 * stage, and runs jobs through the REST API. The tests check record counts, stage-usage log lines,
 * the error-record and hung-flow logs, output through esfile, cancelling, and the hang watchdog.
 * Test Hold stages block on a latch from the shared HOLDS map, chosen by stage label. So a test
 * must put its latch before the job reaches that stage and count it down to let the job go on;
 * stop counts down every latch left. importJob builds the job XML from the stage and port helpers,
 * and await polls the job status until it matches.
 */
package com.pb.spectrum.platform.server.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.config.core.monitors.MonitorConfigurationManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.DataflowRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.stage.passthrough.PassThroughStage;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;

/**
 * Jobs run from the server's start (M/jobs, M/flows): error records and hung-flow dumps in the
 * repository's logs, the hang watchdog against stuck and paused jobs, stage-usage statistics,
 * output to esfile: and cancelling.
 */
class RunningJobsTest {
    static final String PASSWORD = "running-admin-secret";
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The tests read files here by name prefix and count lines in them, so the counts assume only
     * this class's runs wrote to it.
     */
    static final Path LOGS = Path.of(RuntimeSystemUtils.REPOSITORY_DIR, "logs");
    /** The latch each Test Hold stage waits on before passing its records, by stage label. */
    static final Map<String, CountDownLatch> HOLDS = new ConcurrentHashMap<>();
    @TempDir
    static Path dir;
    static ConfigurableApplicationContext server;
    static String base;

    /** A pass-through stage that first waits for the test to let it go: a stage a job is stuck in. */
    @DataflowStage(name = "Test Hold", stageInterface = "com/pb/spectrum/platform/server/runtime/core/stage/passthrough/PassThroughStage.xml")
    public static class HoldStage extends PassThroughStage {
        @Override
        public void execute(StageContext context) throws StageException {
            try {
                // The label from the stage context selects the latch. The stage passes no records
                // until that latch is counted down.
                HOLDS.get(context.get("StageLabel")).await();
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the stage with a StageException that carries
                // the interrupt as its cause.
                throw new StageException("interrupted", e);
            }
            // Once released, it behaves exactly as the plain pass-through stage.
            super.execute(context);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port and base URL are both taken inside the try, and the socket closes before
            // the server binds that port.
            System.setProperty("spectrum.http.port", Integer.toString(socket.getLocalPort()));
            base = "http://localhost:" + socket.getLocalPort() + "/managers/PlatformConfiguration";
        }
        System.setProperty("spectrum.admin.password", PASSWORD);
        // Removing old logs makes counts such as three stage-usage lines per run hold only for
        // this class's runs.
        FileSystemUtils.deleteRecursively(LOGS); // the server's start makes it
        server = PlatformServer.start();
        // Runs a HoldStage instance through the server's stage annotation post-processor by hand,
        // so the name Test Hold can be used in job XML. It must come after start, because the
        // post-processor is a bean of the started context.
        server.getBean(StageAnnotationPostProcessor.class).postProcessAfterInitialization(new HoldStage(), "testHold");
    }

    @AfterAll
    static void stop() {
        // Releases any Test Hold stage still blocked before the server closes.
        HOLDS.values().forEach(CountDownLatch::countDown);
        server.close();
    }

    static String call(String method, String path, String type, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Accept", "application/json, */*")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (type != null) {
            request.header("Content-Type", type);
        }
        HttpResponse<String> reply = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, reply.statusCode(), method + " " + path + ": " + reply.body());
        return reply.body();
    }

    static Map<String, Object> map(String text) throws Exception {
        return JSON.readValue(text, new TypeReference<Map<String, Object>>() { });
    }

    /**
     * Every stage built here is local: no instances, not distributed, batch size 0. in and out are
     * ready-made port elements.
     */
    static String stage(String id, String name, String label, String settings, String in, String out) {
        return "<stage id=\"" + id + "\"><stage_name>" + name + "</stage_name><label>" + label + "</label><settings>" + settings
                + "</settings><options/><input_ports>" + in + "</input_ports><output_ports>" + out + "</output_ports>"
                + "<num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size></stage>";
    }

    static String port(String kind, String id, String name, String channel) {
        // A null channel leaves the port unconnected, as the Read stage's error_port is.
        return "<" + kind + " id=\"" + id + "\"><name>" + name + "</name>" + (channel == null ? "" : "<channel>" + channel + "</channel>") + "</" + kind + ">";
    }

    /**
     * Imports and exposes a job reading id,name lines of input (malformed ones to an unconnected
     * error_port), through a Test Hold stage labelled hold if one is named, to a file written
     * name,id at the given location.
     */
    static void importJob(String name, Path input, String hold, String location) throws Exception {
        // With a hold stage the path is Read, c1, the hold stage, c2, then Write; without one,
        // Read goes straight to Write on c1. location is inserted raw, so callers pass a path
        // element and optionally protocol and host.
        String last = hold == null ? "c1" : "c2";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><dataflow id=\"" + name + "-1\" name=\"" + name
                + "\" version=\"1\" type=\"Job\"><properties/><stages>"
                + stage("s1", "Read from Delimited File", "Read", "<delimited_file><location><path>" + input + "</path></location><fields>id,name</fields></delimited_file>",
                        "", port("output_port", "p1", "out", "c1") + port("output_port", "p3", "error_port", null))
                + (hold == null ? "" : stage("s3", "Test Hold", hold, "", port("input_port", "p4", "in", "c1"), port("output_port", "p5", "out", "c2")))
                + stage("s2", "Write to Delimited File", "Write", "<delimited_file><location>" + location + "</location><fields>name,id</fields></delimited_file>",
                        port("input_port", "p2", "in", last), "")
                + "</stages><channels><channel id=\"c1\"><field_transformers/></channel>"
                + (hold == null ? "" : "<channel id=\"c2\"><field_transformers/></channel>")
                + "</channels><inputs/><outputs/><options/><reports/><notifications/><service_exposures/></dataflow>";
        call("POST", "/dataflows/true", "application/xml", xml);
        call("PUT", "/dataflows/" + name + "/exposed", "application/json", "true");
    }

    static String submit(String name) throws Exception {
        return map(call("POST", "/jobs/submit/" + name, "application/json", "{}")).get("jobId").toString();
    }

    /** Waits until the job's status is the one given. */
    static void await(String jobId, String status) throws Exception {
        // Sleeps before each check, up to 300 times, about 30 seconds in all. The final
        // assertEquals reports the last status seen if the wanted one never came.
        String now = null;
        for (int i = 0; i < 300 && !status.equals(now); i++) {
            Thread.sleep(100);
            now = map(call("GET", "/jobs/" + jobId + "/status", null, null)).get("status").toString();
        }
        assertEquals(status, now);
    }

    static Map<String, Object> history(String jobId) throws Exception {
        return map(call("GET", "/flows/history/" + jobId, null, null));
    }

    /**
     * Joins the text of every log file whose name starts with the prefix, in the order Files.list
     * gives them. It returns an empty string when none match.
     */
    static String logs(String prefix) throws Exception {
        StringBuilder text = new StringBuilder();
        try (Stream<Path> files = Files.list(LOGS)) {
            for (Path file : files.filter(f -> f.getFileName().toString().startsWith(prefix)).toList()) {
                text.append(Files.readString(file));
            }
        }
        return text.toString();
    }

    static Set<Thread> timers() {
        // java.util.Timer threads have default names starting with Timer-, so this takes a
        // snapshot of the live timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    void countsAndStageUsageMatchTheInputRunAfterRun() throws Exception {
        Path input = dir.resolve("counts.csv");
        // "2" lacks a name and "4,Dee,x" has an extra field, so two lines are malformed and three
        // succeed out of five processed, which gives the expected 3, 2 and 5 below.
        Files.writeString(input, "1,Ann\n2\n3,Cy\n4,Dee,x\n5,Eve\n");
        importJob("CountedJob", input, "Hold Counted", "<path>" + dir.resolve("counts-out.txt") + "</path>");
        // Stage usage is enabled both for the whole server, through the monitor manager, and for
        // this dataflow, through the REST call.
        server.getBean(MonitorConfigurationManager.class).setEnabled(MonitorType.StageUsage, true);
        call("PUT", "/monitor/dataflows/CountedJob/enabled", "text/plain", "true");
        // Timer threads that exist before the runs; any new ones after the runs are left over from
        // them.
        Set<Thread> timers = timers();
        for (int run = 1; run <= 2; run++) {
            // A fresh latch each run, because a latch that has been counted down stays open.
            HOLDS.put("Hold Counted", new CountDownLatch(1));
            String jobId = submit("CountedJob");
            if (run == 2) { // paused and resumed, and held past a progress update (one each 5 s)
                await(jobId, "running");
                for (int i = 0; i < 3; i++) {
                    // Three pause and resume pairs while the stage is held. Run 1 skips this, so
                    // the same counts are checked for a plain run and for a paused one.
                    call("POST", "/flows/job/" + jobId + "/CountedJob", "text/plain", "pause");
                    call("POST", "/flows/job/" + jobId + "/CountedJob", "text/plain", "resume");
                }
                Thread.sleep(6000);
            }
            HOLDS.get("Hold Counted").countDown();
            await(jobId, "succeeded");
            Map<String, Object> item = history(jobId);
            assertEquals(List.of(3, 2, 5), List.of(item.get("recordsSucceeded"), item.get("recordsMalformed"), item.get("recordsProcessed")), item.toString());
            // Usage lines build up in the log across runs, one per stage for three stages, so
            // after run n there are 3n lines for this job. Read shows 0 read and 5 written, and
            // Write shows only the 3 good rows read.
            List<String> usage = logs("stage_usage").lines().filter(l -> l.contains("| CountedJob | admin | BATCH |")).toList();
            assertEquals(3 * run, usage.size(), usage.toString());
            assertEquals(run, usage.stream().filter(l -> l.contains("| Read (Read from Delimited File) | read 0 | written 5 |")).count(), usage.toString());
            assertEquals(run, usage.stream().filter(l -> l.contains("| Write (Write to Delimited File) | read 3 | written 0 |")).count(), usage.toString());
        }
        // After a short wait, any Timer- thread that is live now but was not in the snapshot
        // counts as left over.
        Thread.sleep(500);
        Set<Thread> left = timers();
        left.removeAll(timers);
        assertEquals(Set.of(), left); // no statistics timer of the runs
    }

    @Test
    void lineThatIsNotUtf8GoesToTheErrorRecordLog() throws Exception {
        Path input = dir.resolve("latin.csv");
        // In ISO-8859-1 the accented letter is one byte that is not valid UTF-8. So the job is
        // expected to fail, and the error-record log must show the job name and
        // MalformedInputException.
        Files.write(input, "1,Ann\n2,Ren\u00e9e\n".getBytes(StandardCharsets.ISO_8859_1));
        importJob("Latin1Job", input, null, "<path>" + dir.resolve("latin-out.txt") + "</path>");
        await(submit("Latin1Job"), "failed");
        String log = logs("dataflow_error_records.log");
        assertTrue(log.contains("| Latin1Job | ") && log.contains("MalformedInputException"), log);
    }

    @Test
    void jobWritesToTheLocalFileServer() throws Exception {
        Path input = dir.resolve("esfile.csv");
        Files.writeString(input, "1,Ann\n2,Bob\n");
        Path output = dir.resolve("esfile/out.txt");
        // Writes through the esfile protocol to localhost. The output path sits in a subfolder
        // that the test never creates, and the file must hold both rows reversed.
        importJob("EsfileJob", input, null, "<path>" + output + "</path><protocol>esfile</protocol><host>localhost</host>");
        await(submit("EsfileJob"), "succeeded");
        assertEquals(List.of("Ann,1", "Bob,2"), Files.readAllLines(output));
    }

    @Test
    void cancelledJobHasOneComment() throws Exception {
        Path input = dir.resolve("cancel.csv");
        Files.writeString(input, "1,Ann\n");
        // The latch is put before submitting, so the hold stage finds it when the job reaches it.
        HOLDS.put("Hold Cancel", new CountDownLatch(1));
        importJob("CancelledJob", input, "Hold Cancel", "<path>" + dir.resolve("cancel-out.txt") + "</path>");
        String jobId = submit("CancelledJob");
        await(jobId, "running");
        // Cancel is posted while the stage is still blocked. The status must reach cancelled
        // before the stage is released.
        call("POST", "/flows/job/" + jobId + "/CancelledJob", "text/plain", "cancel");
        await(jobId, "cancelled");
        HOLDS.get("Hold Cancel").countDown();
        Thread.sleep(2000); // the run ends and reports its state again
        // Even after the run reports its state again, the history must hold exactly one comment,
        // naming admin.
        assertEquals(List.of("Cancelled by admin"), history(jobId).get("comments"));
    }

    @Test
    void watchdogReportsStuckJobAndLeavesPausedJobAlone() throws Exception {
        Path input = dir.resolve("held.csv");
        Files.writeString(input, "1,Ann\n2,Bob\n");
        HOLDS.put("Hold Stuck", new CountDownLatch(1));
        HOLDS.put("Hold Paused", new CountDownLatch(1));
        importJob("StuckJob", input, "Hold Stuck", "<path>" + dir.resolve("stuck-out.txt") + "</path>");
        importJob("PausedJob", input, "Hold Paused", "<path>" + dir.resolve("paused-out.txt") + "</path>");
        String stuck = submit("StuckJob");
        String paused = submit("PausedJob");
        await(stuck, "running");
        await(paused, "running");
        call("POST", "/flows/job/" + paused + "/PausedJob", "text/plain", "pause");
        HOLDS.get("Hold Paused").countDown(); // its stage now waits at the pause
        // Gives the released stage time to reach the pause before the watchdog looks at the job.
        Thread.sleep(500);

        // one round of the watchdog (HangingDataflowTask), over every running job
        Method check = DataflowRuntimeManagerImpl.class.getDeclaredMethod("checkForHangingDataflows");
        // setAccessible lets the test call the method whatever its access, running one check at
        // once instead of waiting for the watchdog's schedule.
        check.setAccessible(true);
        check.invoke(server.getBean(DataflowRuntimeManagerImpl.class));

        // The stuck job must be failed, with a hang comment, a thread dump showing the Test Hold
        // stage blocked in CountDownLatch.await, and a line in the error-record log.
        await(stuck, "failed");
        String comment = history(stuck).get("comments").toString();
        assertTrue(comment.contains("Dataflow StuckJob had all threads blocked and was determined to be hung"), comment);
        String dump = logs("hung_df_StuckJob_");
        assertTrue(dump.contains("(Test Hold)") && dump.contains("CountDownLatch.await"), dump);
        assertTrue(logs("dataflow_error_records.log").contains("| StuckJob | Hanging Dataflow Thread | BATCH mode"));

        // The paused job must stay paused with no dump, then finish and write both rows once it is
        // resumed.
        assertEquals("paused", map(call("GET", "/jobs/" + paused + "/status", null, null)).get("status"));
        assertTrue(logs("hung_df_PausedJob_").isEmpty());
        call("POST", "/flows/job/" + paused + "/PausedJob", "text/plain", "resume");
        await(paused, "succeeded");
        assertEquals(List.of("Ann,1", "Bob,2"), Files.readAllLines(dir.resolve("paused-out.txt")));
    }
}
