/*
 * Writes two CAR folders and a packed .car archive of each into a temporary deploy directory
 * before the server starts, and points g1.server.deploy.dir there. Standard output is copied into
 * a buffer while the server starts, so the refusal messages can be checked afterwards. The
 * remaining tests check the deployer's URL list, the stage registry, the invoker and direct deploy
 * calls on the shared server. The last test needs no server: it round-trips an option's minimum
 * and maximum through OptionMarshaller and OptionUnmarshaller.
 */
package com.pb.spectrum.platform.server.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.w3c.dom.Document;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployer;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder.OptionMarshaller;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder.OptionUnmarshaller;
import com.pb.spectrum.platform.server.runtime.core.invoker.InvokerRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

/**
 * Starts the server with a deploy directory holding two unsigned CAR archives (and their exploded
 * folders): CARVerifier refuses both archives, their stages stay unregistered and the server's other
 * jobs answer.
 */
public class CarDeploymentTest {

    static final String PASSWORD = "deploy-admin-secret";
    /**
     * The stage descriptor is written to this path in each folder and is also used as the jar
     * entry name.
     */
    static final String CAR_FILE = "CAR-INF/components/stages.xml";
    static ConfigurableApplicationContext context;
    static Path deployDir;
    static String base;
    /**
     * Holds everything printed to standard output while the server started.
     */
    static String startLog;

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes car.xml and a stage descriptor for a stage backed by DelimitedFileSink, then packs
     * the same two files into name.car beside the folder and returns the folder; no signature
     * entries are written into the archive.
     */
    static Path car(String name, String stage) throws IOException {
        Path dir = deployDir.resolve(name);
        write(dir.resolve("META-INF/car.xml"), "<car name=\"" + name + "\" productGroup=\"Demo\"/>");
        write(dir.resolve(CAR_FILE), "<deployment version=\"7.0\"><interface name=\"" + stage + "Interface\">"
                + "<input_ports><port><name>input</name></port></input_ports></interface>"
                + "<stage name=\"" + stage + "\"><classname>com.pb.spectrum.platform.server.runtime.core.stage.file.DelimitedFileSink</classname>"
                + "<interface>" + stage + "Interface</interface></stage></deployment>");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(deployDir.resolve(name + ".car").toFile()))) {
            for (String entry : new String[] {"META-INF/car.xml", CAR_FILE}) {
                jar.putNextEntry(new JarEntry(entry));
                jar.write(Files.readAllBytes(dir.resolve(entry)));
            }
        }
        return dir;
    }

    static void write(Path file, String text) throws IOException {
        // Parent folders are created first so nested paths such as CAR-INF/components can be
        // written.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @BeforeAll
    static void start() throws Exception {
        deployDir = Files.createTempDirectory("car-deploy");
        // The archives must exist before the server starts, because the refusals are read from the
        // start log.
        car("demo-one", "CarDemoStageOne");
        car("demo-two", "CarDemoStageTwo");
        int port = freePort();
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.hazelcast.port", Integer.toString(freePort()));
        System.setProperty("spectrum.admin.password", PASSWORD);
        System.setProperty("g1.server.deploy.dir", deployDir.toString());
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output is teed so it still reaches the console while being captured; the finally block
        // restores the real stream even if start throws.
        System.setOut(new PrintStream(new TeeOutputStream(out, log), true));
        try {
            context = PlatformServer.start();
        } finally {
            System.setOut(out);
        }
        startLog = log.toString(StandardCharsets.UTF_8);
        base = "http://localhost:" + port + "/managers/PlatformConfiguration";
    }

    @AfterAll
    static void stop() {
        // Clearing the property keeps later server starts in the same JVM from reading this
        // class's deploy directory.
        System.clearProperty("g1.server.deploy.dir");
        // context stays null when start threw, so close is skipped then.
        if (context != null) {
            context.close();
        }
    }

    /**
     * Sends an authenticated GET and keeps only the status code.
     */
    static int status(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void unsignedCarArchivesAreRefusedAtStartAndTheServerRunsOn() throws Exception {
        assertTrue(context.getBean(CarDeployer.class).deploymentUrls().isEmpty());
        for (String car : new String[] {"demo-one.car", "demo-two.car"}) {
            // One log line per archive names its full path followed by the certificate failure.
            assertTrue(startLog.contains("Unable to deploy CAR " + deployDir.resolve(car) + ": Could not verify certificate for "), startLog);
        }
        StageRuntimeManager stages = context.getBean("stageRuntimeManager", StageRuntimeManager.class);
        assertNull(stages.getRegisteredStage("CarDemoStageOne"));
        assertNull(stages.getRegisteredStage("CarDemoStageTwo"));
        // the platform's own annotated stage is registered (StageAnnotationPostProcessor)
        assertNotNull(stages.getRegisteredStage("Write to Delimited File"));
        // Endpoints unrelated to the refused archives still answer 200.
        assertEquals(200, status("/system/version"));
        assertEquals(200, status("/dataflows"));
    }

    @Test
    void theVerifierRefusesAnExplodedCarAndAnUnsignedPackedOne() throws Exception {
        CarDeployer deployer = context.getBean(CarDeployer.class);
        URL exploded = deployDir.resolve("demo-one").toUri().toURL();
        // Deploying the exploded folder fails with an IOException as the cause.
        DeploymentException folder = assertThrows(DeploymentException.class, () -> deployer.deploy(exploded));
        assertTrue(folder.getCause() instanceof IOException, String.valueOf(folder.getCause()));

        File packed = deployDir.resolve("demo-one.car").toFile();
        // The packed archive fails certificate verification, and no deployment URL is recorded
        // afterwards.
        DeploymentException unsigned = assertThrows(DeploymentException.class, () -> deployer.deploy(packed.toURI().toURL()));
        assertTrue(unsigned.getMessage().startsWith("Could not verify certificate for "), unsigned.getMessage());
        assertTrue(deployer.deploymentUrls().isEmpty());
    }

    @Test
    void aRefusedCarsStageBeanCannotBeInvoked() {
        InvokerRuntimeManager invoker = context.getBean("invokerRuntimeManager", InvokerRuntimeManager.class);
        // The refused stage was never registered, so no bean named Stage. plus the stage name
        // exists to invoke.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> invoker.invoke("Stage.CarDemoStageOne", "getClass"));
        assertEquals("Could not find bean with name: Stage.CarDemoStageOne", e.getMessage());
    }

    @Test
    void anOptionsMinimumAndMaximumOutlastItsMarshalling() throws Exception {
        Option option = new Option("precision", "integer", "Precision", "Digits kept");
        option.setMinValue("1");
        option.setMaxValue("9");
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // Reading back the document element means marshall must append the option as the
        // document's root.
        new OptionMarshaller().marshall(option, document);
        Option read = new OptionUnmarshaller().unmarshall(document.getDocumentElement());
        // Both limits come back unchanged as the strings 1 and 9.
        assertEquals("1", read.getMinValue());
        assertEquals("9", read.getMaxValue());
    }
}
