/*
 * Exercises the shell's dataflow commands against a platform server started in the same JVM on a
 * free port. The port and admin password reach the server through system properties set before it
 * starts, and the shell context then connects with the same credentials. A handler on the
 * commands' logger gathers error messages. Helpers write dataflow XML files into a temporary
 * folder and pick rows out of the tables the commands print. The tests check success messages,
 * null returns on failure and the logged text, and each test uses its own flow names because the
 * server's state is shared by the class.
 */
package com.pb.spectrum.platform.cli.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.pb.spectrum.api.cli.ConnectCommands;
import com.sun.net.httpserver.HttpServer;
import com.pb.spectrum.platform.server.PlatformServer;

/** The dataflow commands as the shell wires them, against the server's own context. */
class DataflowCommandsTest {
    static final String NL = System.lineSeparator();
    @TempDir
    static Path dir;
    static ConfigurableApplicationContext server;
    static ClassPathXmlApplicationContext shell;
    static DataflowCommands commands;
    static final List<String> errors = new ArrayList<>();
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // Opening and closing a socket on port 0 only finds a port that is free at that moment;
        // nothing stays reserved once the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Both properties must be set before PlatformServer.start runs, and every later connect
        // uses the same password.
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.admin.password", "df-admin-secret");
        // One server context for the whole class; it is closed after the shell in stop.
        server = PlatformServer.start();
        shell = new ClassPathXmlApplicationContext("META-INF/spring/spring-shell-plugin.xml");
        commands = shell.getBean(DataflowCommands.class);
        shell.getBean(ConnectCommands.class).connect("localhost:" + port, "admin", "df-admin-secret", false);
        // Messages logged by DataflowCommands are copied into errors, which clear empties before
        // each test.
        Logger.getLogger(DataflowCommands.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord r) { errors.add(r.getMessage()); }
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
        errors.clear();
    }

    /** A job dataflow without stages, as the server writes it. */
    static String flow(String name) throws Exception {
        // The id is the name with -1 appended; the text block drops the common indentation, so the
        // XML declaration starts the file with no leading spaces.
        return write(name, """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                <dataflow id="%s-1" name="%s" version="1" type="Job">
                    <properties/>
                    <stages/>
                    <channels/>
                    <inputs/>
                    <outputs/>
                    <options/>
                    <reports/>
                    <notifications/>
                    <service_exposures/>
                </dataflow>
                """.formatted(name, name));
    }

    /** A job dataflow reading a local file and writing to an FTP location. */
    static String customerFlow(String name) throws Exception {
        // One stage element with six slots, in order: id, stage name, label, location path,
        // protocol, and the port elements.
        String stage = """
                        <stage id="%s">
                            <stage_name>%s</stage_name>
                            <label>%s</label>
                            <settings>
                                <location>
                                    <path>%s</path>
                                    <protocol>%s</protocol>
                                </location>
                            </settings>
                            <options/>
                            %s
                            <num_instances>0</num_instances>
                            <distributed>false</distributed>
                            <batch_size>0</batch_size>
                        </stage>
                """;
        // The %s%s pair inserts the two formatted stages, each ending in a line break, just before
        // the closing stages tag. Stage s1 reads a local file and sends from its output port into
        // channel c1, and stage s2 receives c1 on its input port and writes over FTP.
        return write(name, """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                <dataflow id="%s-1" name="%s" version="1" type="Job">
                    <properties>
                        <entry>
                            <key>owner</key>
                            <value>sales</value>
                        </entry>
                    </properties>
                    <stages>
                %s%s    </stages>
                    <channels>
                        <channel id="c1">
                            <field_transformers/>
                        </channel>
                    </channels>
                    <inputs/>
                    <outputs/>
                    <options/>
                    <reports/>
                    <notifications/>
                    <service_exposures/>
                </dataflow>
                """.formatted(name, name,
                stage.formatted("s1", "Customer Source", "Read Customers", "/data/customers.csv", "file",
                        "<input_ports/><output_ports><output_port id=\"p1\"><name>out</name><channel>c1</channel></output_port></output_ports>"),
                stage.formatted("s2", "Customer Sink", "Write Customers", "/upload/customers.out", "ftp",
                        "<input_ports><input_port id=\"p2\"><name>in</name><channel>c1</channel></input_port></input_ports><output_ports/>")));
    }

    static String write(String name, String xml) throws Exception {
        Path file = dir.resolve(name + ".df");
        Files.writeString(file, xml);
        // The returned path is the exact text the import messages echo back in brackets.
        return file.toString();
    }

    /** The table row of the named dataflow, or null. */
    static String row(String table, String name) {
        // \R matches any line break, so the table splits the same whatever separator the command
        // uses.
        for (String line : table.split("\\R")) {
            // The space after the name keeps a name from matching a longer one that shares its
            // prefix; for example, list1 does not match a row for list10.
            if (line.startsWith("| " + name + " ")) {
                return line;
            }
        }
        return null;
    }

    static Node xml(String text) throws Exception {
        // Whitespace between tags is stripped before parsing, so two documents that differ only in
        // indentation compare equal under isEqualNode.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(text.replaceAll(">\\s+<", "><"))));
        document.normalizeDocument();
        return document.getDocumentElement();
    }

    @Test
    void importDataflow() throws Exception {
        String file = flow("imp1");
        // The first call imports into the /Sales/Daily folder; the second, with the same flags and
        // no folder, replaces the existing flow and says so.
        assertEquals("Dataflow imported [" + file + "]", commands.importDataflow(file, true, "/Sales/Daily", true));
        assertEquals("Dataflow imported and overwritten [" + file + "]", commands.importDataflow(file, true, null, true));
    }

    @Test
    void importWithoutOverwriteOfAnExistingFlowIsRefused() throws Exception {
        String file = flow("imp2");
        commands.importDataflow(file, false, null, true);
        // With the second argument false, an existing flow is not replaced: the command returns
        // null and logs the reason.
        assertNull(commands.importDataflow(file, false, null, true));
        assertEquals("Unable to import dataflow: Dataflow [imp2] already exists", errors.get(0));
    }

    @Test
    void list() throws Exception {
        commands.importDataflow(flow("list1"), true, null, true);
        commands.importDataflow(customerFlow("list2"), true, null, true);
        String table = commands.listDataflows();
        // The padding in the expected suffix must match the table's column widths exactly; both
        // flows are Job flows that are not exposed.
        assertTrue(row(table, "list1").endsWith("| Job  | false   |"), table);
        assertTrue(row(table, "list2").endsWith("| Job  | false   |"), table);
    }

    @Test
    void export() throws Exception {
        String file = customerFlow("exp1");
        commands.importDataflow(file, true, null, true);
        Path out = dir.resolve("out");
        assertEquals("Dataflow exported [exp1]", commands.exportDataflow("exp1", false, out.toString()));
        // The exported file must equal the imported XML node for node, ignoring indentation only.
        assertTrue(xml(Files.readString(Path.of(file))).isEqualNode(xml(Files.readString(out.resolve("exp1.df")))));
    }

    @Test
    void exposeAndUnexpose() throws Exception {
        commands.importDataflow(flow("exp2"), true, null, true);
        assertEquals("Dataflow exposed [exp2]", commands.exposeDataflow("exp2"));
        // After expose, the last column of the row reads true.
        assertTrue(row(commands.listDataflows(), "exp2").endsWith("| true    |"));
        assertEquals("Dataflow exported [exp2]", commands.exportDataflow("exp2", true, dir.resolve("exposed").toString()));
        assertEquals("Dataflow unexposed [exp2]", commands.unexposeDataflow("exp2"));
        // Once unexposed, an export with the second argument true fails and logs that the flow is
        // not exposed.
        assertNull(commands.exportDataflow("exp2", true, dir.resolve("exposed").toString()));
        assertEquals("Dataflow [exp2] is not exposed", errors.get(0));
    }

    @Test
    void sourceSinkList() throws Exception {
        commands.importDataflow(customerFlow("ss1"), true, null, true);
        // With the third argument true, only Read Customers is listed; without it, both stage
        // labels are printed, each followed by the system line separator.
        assertEquals("Read Customers" + NL + "Write Customers" + NL, commands.listSourceSinkStages("ss1", false, false));
        assertEquals("Read Customers" + NL, commands.listSourceSinkStages("ss1", false, true));
        commands.importDataflow(flow("ss2"), true, null, true);
        // A flow without stages yields the text No results instead of an empty string.
        assertEquals("No results", commands.listSourceSinkStages("ss2", false, false));
    }

    @Test
    void delete() throws Exception {
        commands.importDataflow(flow("del1"), true, null, true);
        assertEquals("Dataflow deleted [del1]", commands.deleteDataflow("del1"));
        assertNull(row(commands.listDataflows(), "del1"));
    }

    @Test
    void unknownDataflowIsNotFound() {
        assertNull(commands.deleteDataflow("nosuch"));
        assertNull(commands.exportDataflow("nosuch", false, dir.toString()));
        assertNull(commands.listSourceSinkStages("nosuch", false, false));
        // The three messages appear in call order, and the stage listing words its not-found
        // message differently from delete and export.
        assertEquals(List.of("Dataflow [nosuch] does not exist", "Dataflow [nosuch] does not exist",
                "Unable to find dataflow [nosuch]"), errors);
    }

    @Test
    void importIntoAFolderThatDoesNotExistLeavesNoFlow() throws Exception {
        // An import into the folder no/such, with the last flag false, fails and must not leave
        // the flow on the server.
        assertNull(commands.importDataflow(flow("imp3"), true, "no/such", false));
        assertNull(row(commands.listDataflows(), "imp3"));
    }

    /** A status that Response.Status does not name, and an answer without a body, still give the command's message. */
    @Test
    void unnamedStatusesAndEmptyAnswersAreReported() throws Exception {
        // A throwaway server that answers every request with status 422 and a short plain-text
        // body.
        HttpServer endpoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        endpoint.createContext("/", exchange -> {
            byte[] body = "Flow is locked".getBytes(StandardCharsets.UTF_8);
            // Response.Status has no constant for 422, so the client must still report the code
            // and the body without a reason phrase.
            exchange.sendResponseHeaders(422, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        endpoint.start();
        try {
            // Pointing the shell at this endpoint makes both calls below receive the 422 reply.
            shell.getBean(ConnectCommands.class).connect("localhost:" + endpoint.getAddress().getPort(), "admin", "df-admin-secret", false);
            assertNull(commands.importDataflow(flow("imp4"), true, null, true));
            assertNull(commands.unexposeDataflow("imp4"));
            // Back on the platform server but with a wrong password, the job status call is
            // rejected with 401.
            shell.getBean(ConnectCommands.class).connect("localhost:" + port, "admin", "wrong", false);
            assertNull(commands.listJobStatus("cust", null, null));
            // The import message quotes only the body; the unexpose message adds HTTP and the code
            // before the body; and 401 carries its reason phrase because Response.Status names it.
            assertEquals(List.of("Unable to import dataflow: Flow is locked", "Unable to unexpose dataflow [imp4]: HTTP 422: Flow is locked",
                    "Unable to get job status [cust]: HTTP 401 Unauthorized"), errors);
        } finally {
            endpoint.stop(0);
            // Reconnecting with the right credentials in finally keeps the shared shell usable for
            // the other tests, whatever order they run in and even if an assertion fails.
            shell.getBean(ConnectCommands.class).connect("localhost:" + port, "admin", "df-admin-secret", false);
        }
    }
}
