/*
 * Drives the shell's information extraction model commands end to end. A model manager HTTP server
 * is loaded reflectively on a free port, and a shell context built from the Spring plugin file is
 * connected to it. A log handler collects the messages the commands log. Each test trains models
 * from two small tab-separated files, with a category and a text on each line, and checks the
 * returned messages. Failures show up as a null return plus a logged message. Every test uses its
 * own model names because the server and its models are shared by the whole class.
 */
package com.pb.spectrum.iem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.ConnectCommands;
import com.pb.spectrum.api.cli.RESTConnection;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The iemodel commands as the shell wires them, against the model manager stand-in. */
class ModelCommandsTest {
    @TempDir
    static Path dir;
    static HttpServer server;
    static ClassPathXmlApplicationContext shell;
    static ModelCommands commands;
    /**
     * Shared by all tests and cleared before each one, so errors.get(0) is the first message
     * logged during the current test.
     */
    static final List<String> errors = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // the stand-in lives in stubs/iemodel, in the default package
        server = (HttpServer) Class.forName("IeModelManagerStandIn").getMethod("start", int.class).invoke(null, 0);
        shell = new ClassPathXmlApplicationContext("META-INF/spring/spring-shell-plugin.xml");
        commands = shell.getBean(ModelCommands.class);
        shell.getBean(ConnectCommands.class).connect("localhost:" + server.getAddress().getPort(), "admin", "pw", false);
        // Attached to the logger named after ModelCommands, so every message the commands log
        // there lands in errors.
        Logger.getLogger(ModelCommands.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord r) { errors.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        Files.write(dir.resolve("train.txt"), ("sports\tthe team won the match\nsports\tthe striker scored a goal\n"
                + "finance\tthe bank raised rates\nfinance\tstocks fell as rates rose\n").getBytes());
        Files.write(dir.resolve("test.txt"), "sports\tthe team scored\nfinance\tbank rates\n".getBytes());
    }

    @AfterAll
    static void stop() {
        shell.close();
        server.stop(0);
    }

    @BeforeEach
    void clear() {
        errors.clear();
    }

    static String options(String model) throws Exception {
        Path file = dir.resolve(model + ".xml");
        // The options XML names the model and its type and gives the absolute paths of the
        // training and test files written in start.
        Files.write(file, ("<trainingOptions><modelName>" + model + "</modelName><modelType>Categorization</modelType>"
                + "<trainingFile>" + dir.resolve("train.txt") + "</trainingFile><testFile>" + dir.resolve("test.txt")
                + "</testFile></trainingOptions>").getBytes());
        return file.toString();
    }

    static String test() {
        return dir.resolve("test.txt").toString();
    }

    @Test
    void train() throws Exception {
        assertEquals("Information Extraction Model trained successfully [a1]", commands.trainModel(options("a1"), false));
        assertNull(commands.trainModel(options("a1"), false));
        // The second training of the same name returns null, and the reason is logged instead of
        // returned.
        assertTrue(errors.get(0).endsWith("Model a1 already exists"));
    }

    @Test
    void list() throws Exception {
        commands.trainModel(options("l1"), false);
        commands.trainModel(options("l2"), false);
        String table = commands.listModels();
        assertTrue(table.contains("| l1 ") && table.contains("| l2 ") && table.contains("Categorization"), table);
    }

    @Test
    void evaluateModel() throws Exception {
        commands.trainModel(options("e1"), false);
        String out = commands.evaluateModel("e1", test(), true, null, 1);
        // An accuracy of 1.0000 requires both test lines to be classed under their own category,
        // sports and finance.
        assertTrue(out.startsWith("Model evaluation statistics:") && out.contains("Accuracy: 1.0000") && out.contains("| sports "), out);
        assertNull(commands.evaluateModel("nosuch", test(), false, null, 1));
        assertTrue(errors.get(0).startsWith("Error occurred while evaluating") && errors.get(0).endsWith("Model nosuch does not exist"));
    }

    @Test
    void trainAndevaluateModel() throws Exception {
        // The statistics go to the given file rather than into the returned text, which holds only
        // the training message and no confusion matrix.
        String out = commands.trainThenEvaluate(options("t1"), false, false, dir.resolve("t1.out").toString(), 1);
        assertTrue(out.startsWith("Information Extraction Model trained successfully [t1]") && !out.contains("Confusion matrix"), out);
        assertTrue(Files.readString(dir.resolve("t1.out")).contains("Accuracy: 1.0000"));
    }

    @Test
    void evaluateTrainModel() throws Exception {
        // trainAndEvaluate, with the same flags and no output file, does return the confusion
        // matrix, unlike trainThenEvaluate above.
        assertTrue(commands.trainAndEvaluate(options("t2"), false, false, null, 1).contains("Confusion matrix"));
    }

    @Test
    void export() throws Exception {
        commands.trainModel(options("x1"), false);
        // The expected text has two spaces before the bracket and must match the returned message
        // exactly.
        assertEquals("Information Extraction Model exported successfully  [x1]", commands.exportModel("x1", dir.toString()));
        // The count 2 in the sports row matches the two sports lines in train.txt.
        assertTrue(Files.readString(dir.resolve("x1.iem")).contains("doc\tsports\t2"));
    }

    @Test
    void delete() throws Exception {
        commands.trainModel(options("d1"), false);
        assertEquals("Information Extraction Model deleted [d1]", commands.deleteModel("d1"));
        assertNull(commands.deleteModel("d1"));
        assertTrue(errors.get(0).endsWith("d1 - Model d1 does not exist"));
    }

    @Test
    void importModel() throws Exception {
        commands.trainModel(options("i1"), false);
        commands.exportModel("i1", dir.toString());
        commands.deleteModel("i1");
        // An export, delete and import round trip must bring back a model that still evaluates
        // with full accuracy.
        assertEquals("Information Extraction Model imported successfully  [i1]", commands.importModel("i1", dir.toString(), false));
        assertTrue(commands.evaluateModel("i1", test(), false, null, 1).contains("Accuracy: 1.0000"));
    }

    @Test
    void connectionErrors() {
        String base = "/managers/InformationExtraction/modelmanager/";
        RESTConnection connection = new RESTConnection("localhost", server.getAddress().getPort(), false, "u", "p");
        // A path deeper than any resource gets a 404, raised as CliRESTException carrying both the
        // status and the server's message text.
        CliRESTException e = assertThrows(CliRESTException.class, () -> connection.get(base + "a/b/c/d", MediaType.TEXT_PLAIN_TYPE));
        assertEquals(Status.NOT_FOUND, e.getStatus());
        assertEquals("No such resource", e.getServerMessage());
        // Nothing is expected to listen on port 1, so the failure is a plain CliException about
        // the connection rather than a REST error with a status.
        CliException down = assertThrows(CliException.class, () -> new RESTConnection("localhost", 1, false, null, null).delete(base + "m"));
        assertTrue(!(down instanceof CliRESTException) && down.getMessage().startsWith("Unable to connect"));
    }
}
