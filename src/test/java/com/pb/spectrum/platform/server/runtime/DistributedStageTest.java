/*
 * Starts a platform server, imports and exposes jobs built from one XML template, runs them
 * through the job REST API and compares their output files. In the template, the Pass Through or
 * the Write stage can be switched to distributed. The call helper asserts status 200 on every
 * request. run submits a job and polls its status until it leaves ready and running. The single
 * test compares a local run with a distributed run over the same five-row input, inspects the
 * Hazelcast request queues the distributed stage used, and checks that a failing distributed
 * writer fails its job.
 */
package com.pb.spectrum.platform.server.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IQueue;
import com.pb.spectrum.platform.server.PlatformServer;

/** A job whose middle stage is distributed runs its batches through the micro-flow queues and M/microflowdata. */
public class DistributedStageTest {

    static final String PASSWORD = "distributed-admin-secret";
    /**
     * Shared mapper that turns the JSON replies of submit and status into maps.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * JUnit fills this static directory before BeforeAll runs, so every job in the class writes
     * under the same temporary folder.
     */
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
        context = PlatformServer.start();
        base = "http://localhost:" + port + "/managers/PlatformConfiguration";
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * A null body sends no body and a null type sends no Content-Type. Any status but 200 fails
     * with the method, path and reply body in the message; otherwise the body text is returned.
     */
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

    /** Read id,name from input, Pass Through, then Write name,id to output; a distributed stage takes batches of 2 on 2 instances. */
    static void importJob(String name, Path input, boolean passDistributed, boolean writeDistributed, Path output) throws Exception {
        // A local stage runs 0 instances with batch size 0. A distributed one runs 2 instances
        // with batches of 2, so five input rows go out as three batches of 2, 2 and 1.
        String local = "<num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size>";
        String distributed = "<num_instances>2</num_instances><distributed>true</distributed><batch_size>2</batch_size>";
        // %3$s and %5$s pick the settings for Pass and Write, while Read is always local. Read's
        // error_port has no channel, and Write's fields are listed as name,id, which reverses the
        // column order of each output line.
        String xml = """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                <dataflow id="%1$s-1" name="%1$s" version="1" type="Job"><properties/><stages>
                    <stage id="s1"><stage_name>Read from Delimited File</stage_name><label>Read</label>
                        <settings><delimited_file><location><path>%2$s</path><protocol>file</protocol></location><fields>id,name</fields></delimited_file></settings>
                        <options/><input_ports/><output_ports><output_port id="p1"><name>out</name><channel>c1</channel></output_port><output_port id="p5"><name>error_port</name></output_port></output_ports>
                        <num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size></stage>
                    <stage id="s2"><stage_name>Pass Through</stage_name><label>Pass</label><settings/><options/>
                        <input_ports><input_port id="p2"><name>in</name><channel>c1</channel></input_port></input_ports>
                        <output_ports><output_port id="p3"><name>out</name><channel>c2</channel></output_port></output_ports>%3$s</stage>
                    <stage id="s3"><stage_name>Write to Delimited File</stage_name><label>Write</label>
                        <settings><delimited_file><location><path>%4$s</path></location><fields>name,id</fields></delimited_file></settings>
                        <options/><input_ports><input_port id="p4"><name>in</name><channel>c2</channel></input_port></input_ports><output_ports/>%5$s</stage>
                </stages><channels><channel id="c1"/><channel id="c2"/></channels>
                <inputs/><outputs/><options/><reports/><notifications/><service_exposures/></dataflow>
                """.formatted(name, input, passDistributed ? distributed : local, output, writeDistributed ? distributed : local);
        // Imports through the path ending in true and then exposes the job by name. The job must
        // be exposed before run submits it by that name.
        call("POST", "/dataflows/true", "application/xml", xml);
        call("PUT", "/dataflows/" + name + "/exposed", "application/json", "true");
    }

    static Map<String, Object> run(String name) throws Exception {
        // jobId is read with toString, so the test works whether the JSON gives it as a number or
        // as a string.
        String jobId = JSON.readValue(call("POST", "/jobs/submit/" + name, "application/json", "{}"), new TypeReference<Map<String, Object>>() { })
                .get("jobId").toString();
        // Polls up to 300 times, 100 ms apart, so about 30 seconds pass before the job is declared
        // not to have ended.
        for (int i = 0; i < 300; i++) {
            Map<String, Object> status = JSON.readValue(call("GET", "/jobs/" + jobId + "/status", null, null), new TypeReference<Map<String, Object>>() { });
            // Any status other than ready or running counts as final and is returned, including
            // failed.
            if (!List.of("ready", "running").contains(status.get("status"))) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job " + name + " did not end");
    }

    @Test
    void distributedStageWritesWhatTheLocalOneWritesAndItsFailureFailsTheJob() throws Exception {
        Path input = dir.resolve("people.csv");
        Files.writeString(input, "1,Ann\n2,Bob\n3,Cy\n4,Dee\n5,Eve\n");
        importJob("LocalPeople", input, false, false, dir.resolve("local.txt"));
        // Same input as the local job; only the Pass stage is distributed, and it writes to its
        // own output file.
        importJob("DistributedPeople", input, true, false, dir.resolve("distributed.txt"));
        assertEquals("succeeded", run("LocalPeople").get("status"));
        Map<String, Object> status = run("DistributedPeople");
        assertEquals("succeeded", status.get("status"), status.toString());
        // Each input line id,name comes out as name,id, in input order for the local run.
        assertEquals(List.of("Ann,1", "Bob,2", "Cy,3", "Dee,4", "Eve,5"), Files.readAllLines(dir.resolve("local.txt")));
        // the runners answer batches in any order
        assertEquals(Files.readAllLines(dir.resolve("local.txt")), Files.readAllLines(dir.resolve("distributed.txt")).stream().sorted().toList());
        // the batches went out on the stage's request queue, and the runners took them all
        List<DistributedObject> requests = context.getBean(HazelcastInstance.class).getDistributedObjects().stream()
                .filter(o -> o.getName().startsWith("microflow.request.")).toList();
        // One queue with the request prefix means only the one distributed stage run so far made a
        // request queue. An empty queue means its runners took every batch.
        assertEquals(1, requests.size());
        assertTrue(((IQueue<?>) requests.get(0)).isEmpty());

        // the sink distributed, writing into a folder: the worker's failure ends the job
        Files.createDirectory(dir.resolve("folder"));
        // The output location is an existing directory, so the distributed writer cannot write a
        // file there.
        importJob("DistributedFails", input, false, true, dir.resolve("folder"));
        status = run("DistributedFails");
        assertEquals("failed", status.get("status"), status.toString());
        // The status text must name the folder, which shows the worker's error reached the job's
        // status.
        assertTrue(status.toString().contains("folder"), status.toString());
    }
}
