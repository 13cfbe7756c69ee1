/*
 * Runs job dataflows through the in-process platform server. Each test writes a comma-separated
 * input file, then imports and exposes a two-stage job that copies it to a pipe-separated file
 * with its columns reordered. It executes the job and reads the job history. The server starts on
 * a free port with the admin password taken from system properties, and the shell context connects
 * to it. The execute command prints result lines through a shared CLI output logger, whose handler
 * copies them into output, so output is cleared before each run whose text is compared.
 */
package com.pb.spectrum.platform.cli.dataflow;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.pb.spectrum.api.cli.ConnectCommands;
import com.pb.spectrum.platform.server.PlatformServer;

/**
 * Job dataflows run through the engine from the shell: a delimited file source feeding a
 * delimited file sink, imported, exposed, executed and listed in the job history.
 */
class JobCommandsTest {
    static final String PASSWORD = "job-admin-secret";
    @TempDir
    static Path dir;
    static int port;
    static ConfigurableApplicationContext server;
    static ClassPathXmlApplicationContext shell;
    static DataflowCommands commands;
    static final List<String> output = new ArrayList<>();
    /** job execute prints through the CLI output logger (held here, so it keeps the handler) */
    static final Logger cliOutput = Logger.getLogger("com.pb.spectrum.cli.output");

    @BeforeAll
    static void start() throws Exception {
        // Port 0 gives a port that is free at that moment; the server is told to use it through
        // the property below.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("spectrum.http.port", Integer.toString(port));
        // The same password is used by the shell's connect and by the raw HTTP request in the
        // malformed records test.
        System.setProperty("spectrum.admin.password", PASSWORD);
        server = PlatformServer.start();
        shell = new ClassPathXmlApplicationContext("META-INF/spring/spring-shell-plugin.xml");
        commands = shell.getBean(DataflowCommands.class);
        shell.getBean(ConnectCommands.class).connect("localhost:" + port, "admin", PASSWORD, false);
        cliOutput.addHandler(new Handler() {
            public void publish(LogRecord r) { output.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
    }

    @AfterAll
    static void stop() {
        shell.close();
        server.close();
    }

    @BeforeEach
    void clear() {
        output.clear();
    }

    /** Imports and exposes a job reading id,name,city lines of input and writing name|city|id lines to output. */
    static void importJob(String name, Path input, Path output) throws Exception {
        // This overload adds an error_port output port to the source stage; callers that pass an
        // empty string instead build a source with the out port only.
        importJob(name, jobXml(name, input, output, "<output_port id=\"p3\"><name>error_port</name></output_port>"));
    }

    static String jobXml(String name, Path input, Path output, String errorPort) {
        // The indexed placeholders let the name appear twice while the input path, output path and
        // extra port appear once each; the paths are inserted as the Path objects print.
        return """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                <dataflow id="%1$s-1" name="%1$s" version="1" type="Job">
                    <properties/>
                    <stages>
                        <stage id="s1">
                            <stage_name>Read from Delimited File</stage_name>
                            <label>Read Customers</label>
                            <settings>
                                <delimited_file>
                                    <location><path>%2$s</path><protocol>file</protocol></location>
                                    <fields>id,name,city</fields>
                                </delimited_file>
                            </settings>
                            <options/>
                            <input_ports/>
                            <output_ports>
                                <output_port id="p1"><name>out</name><channel>c1</channel></output_port>
                                %4$s
                            </output_ports>
                            <num_instances>0</num_instances>
                            <distributed>false</distributed>
                            <batch_size>0</batch_size>
                        </stage>
                        <stage id="s2">
                            <stage_name>Write to Delimited File</stage_name>
                            <label>Write Customers</label>
                            <settings>
                                <delimited_file>
                                    <location><path>%3$s</path></location>
                                    <delimiter>|</delimiter>
                                    <fields>name,city,id</fields>
                                </delimited_file>
                            </settings>
                            <options/>
                            <input_ports><input_port id="p2"><name>in</name><channel>c1</channel></input_port></input_ports>
                            <output_ports/>
                            <num_instances>0</num_instances>
                            <distributed>false</distributed>
                            <batch_size>0</batch_size>
                        </stage>
                    </stages>
                    <channels><channel id="c1"><field_transformers/></channel></channels>
                    <inputs/>
                    <outputs/>
                    <options/>
                    <reports/>
                    <notifications/>
                    <service_exposures/>
                </dataflow>
                """.formatted(name, input, output, errorPort);
    }

    static void importJob(String name, String xml) throws Exception {
        Path file = dir.resolve(name + ".df");
        Files.writeString(file, xml);
        // Import runs with overwrite and no folder, and exposing must also succeed, otherwise the
        // calling test stops here.
        assertEquals("Dataflow imported [" + file + "]", commands.importDataflow(file.toString(), true, null, true));
        assertEquals("Dataflow exposed [" + name + "]", commands.exposeDataflow(name));
    }

    static String execute(String jobs) {
        // Only the job names vary; the results are read from the logger output collected in
        // output, not from the return value.
        commands.executeJob(jobs, null, 1, "|", null, null, false, 60, true, null, false);
        return String.join("\n", output);
    }

    /** The history table's rows of runs, the first row the latest run. */
    static List<String> historyRows(String table) {
        List<String> rows = new ArrayList<>();
        for (String line : table.split("\\R")) {
            // Run rows start with a pipe, a space and a numeric run id; header, border and summary
            // lines do not.
            if (line.matches("\\| \\d+ .*")) {
                rows.add(line);
            }
        }
        return rows;
    }

    @Test
    void executeJobAndListHistory() throws Exception {
        Path input = dir.resolve("customers.csv");
        Files.writeString(input, "1,Ann,Boston\n2,Bob,Denver\n3,Cy,Austin\n");
        Path result = dir.resolve("out/customers.txt");
        importJob("customers", input, result);

        assertEquals("customers|succeeded", execute("customers"));
        assertEquals(List.of("Ann|Boston|1", "Bob|Denver|2", "Cy|Austin|3"), Files.readAllLines(result));

        // The second run reads one record and its output replaces the earlier file rather than
        // adding to it, so only Di|Chicago|4 remains.
        Files.writeString(input, "4,Di,Chicago\n");
        output.clear();
        assertEquals("customers|succeeded", execute("customers"));
        assertEquals(List.of("Di|Chicago|4"), Files.readAllLines(result));

        String history = commands.listJobStatus("customers", null, null);
        assertTrue(history.startsWith("Job [customers] execution(s) started between"), history);
        List<String> rows = historyRows(history);
        assertEquals(2, rows.size(), history);
        // The latest run is listed first: its three count columns read 1, 0 and 0, while the
        // earlier run below shows 3 in the first of them.
        assertTrue(rows.get(0).matches("\\| \\d+ +\\| +\\| admin +\\|.*\\| succeeded +\\| 1 +\\| 0 +\\| 0 +\\| +\\|"), history);
        assertTrue(rows.get(1).matches("\\| \\d+ +\\| +\\| admin +\\|.*\\| succeeded +\\| 3 +\\| 0 +\\| 0 +\\| +\\|"), history);
        // A job that never ran lists as No results rather than an empty table.
        assertEquals("No results", commands.listJobStatus("nosuch", null, null));
    }

    @Test
    void unknownJobAndTooManyMalformedRecordsFail() throws Exception {
        String unknown = execute("nosuch");
        // An unknown job is still reported in the name|status form, followed by a reason.
        assertTrue(unknown.startsWith("nosuch|failed|"), unknown);

        // the server stops a job at its second malformed record
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + "/managers/PlatformConfiguration/jobs/configuration"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("{\"terminateJob\":true,\"maximumMalformedRecords\":2}")).build(),
                HttpResponse.BodyHandlers.ofString());
        // A 200 confirms the configuration was accepted before the job that depends on it is
        // imported.
        assertEquals(200, reply.statusCode());
        Path input = dir.resolve("malformed.csv");
        // The second and fourth input lines do not have three comma-separated fields: one has no
        // comma and the other uses semicolons, so the limit of 2 is reached at the fourth line.
        Files.writeString(input, "1,Ann,Boston\nAnn Boston\n2,Bob,Denver\n3;Cy;Austin\n4,Di,Chicago\n");
        importJob("malformed", input, dir.resolve("malformed.txt"));
        output.clear();
        assertEquals("malformed|failed|Maximum number of malformed records has been exceeded.", execute("malformed"));
        String history = commands.listJobStatus("malformed", null, null);
        // The failed run's row shows 2 in its third count column and repeats the failure message;
        // the first count is only checked to be a single digit.
        assertTrue(historyRows(history).get(0).matches(
                "\\| \\d+ +\\| +\\| admin +\\|.*\\| failed +\\| \\d +\\| 0 +\\| 2 +\\| Maximum number of malformed records has been exceeded\\. +\\|"), history);
    }

    @Test
    void aSourceListingOnlyOutRunsAndAJobRefusedAtItsStartEndsFailed() throws Exception {
        Path input = dir.resolve("onlyout.csv");
        Files.writeString(input, "1,Ann,Boston\n");
        // With an empty error port, the source declares only its out port, and the job still
        // succeeds.
        importJob("onlyout", jobXml("onlyout", input, dir.resolve("onlyout.txt"), ""));
        assertEquals("onlyout|succeeded", execute("onlyout"));
        assertEquals(List.of("Ann|Boston|1"), Files.readAllLines(dir.resolve("onlyout.txt")));

        // a source stage that declares no error_port is refused when the job's process is built
        importJob("refused", jobXml("refused", input, dir.resolve("refused.txt"), "").replaceFirst("Read from Delimited File</stage_name>(?s).*?</settings>", "Pass Through</stage_name><settings/>"));
        output.clear();
        // The replaceFirst above uses (?s) so that .*? spans line breaks up to the first closing
        // settings tag; it swaps stage s1's name and settings for a Pass Through stage with empty
        // settings. The run must then fail, and the collected output serves as the assertion
        // message.
        assertTrue(execute("refused").startsWith("refused|failed|"), String.join("\n", output));
        String history = commands.listJobStatus("refused", null, null);
        // The history records the refused run as failed with all three counts at 0 and a message
        // naming the missing error_port.
        assertTrue(historyRows(history).get(0).matches("\\| \\d+ .*\\| failed +\\| 0 +\\| 0 +\\| 0 +\\| .*has no output port error_port.*"), history);
    }
}
