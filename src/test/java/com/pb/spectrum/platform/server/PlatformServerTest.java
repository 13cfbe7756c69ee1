/*
 * Integration tests that boot the platform server in-process on a free port and check it three
 * ways: authenticated HTTP GETs against the configuration endpoints, a remote component called
 * through a pooled method invoker that runs it in a child JVM, and a child JVM driven directly
 * through the JDK registry. start() sets the port and admin password system properties before
 * PlatformServer.start(), so they are in place when the server starts. The static context and base
 * URL are shared by every test, and stop() closes the context once at the end.
 */
package com.pb.spectrum.platform.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.PooledMethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.process.JDKRegistry;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcess;

/** Starts the server's own context and calls it over HTTP. */
public class PlatformServerTest {

    /**
     * Set as the admin password property and sent in Basic auth headers; the refusal test depends
     * on it differing from "wrong".
     */
    static final String PASSWORD = "test-admin-secret";
    static ConfigurableApplicationContext context;
    static String base;

    /** A remote component: it answers with the process it runs in. */
    public static class Echo {
        public String echo(String text) {
            // The process id in the reply shows which JVM ran the call, so a caller can tell its
            // own process from a child.
            return text + " from " + ProcessHandle.current().pid();
        }
    }

    /** A child JVM's main class: it waits until it is stopped. */
    public static class Waiter {
        public static void main(String[] args) throws InterruptedException {
            // Sleeps long enough that the child JVM is still running when the test closes it.
            Thread.sleep(60000);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.admin.password", PASSWORD);
        context = PlatformServer.start();
        // Every request path is appended to this base.
        base = "http://localhost:" + port + "/managers/PlatformConfiguration";
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * A null user sends no Authorization header at all, which is how the unauthenticated case is
     * made; the password is then ignored. For user "admin" and password "x" the header is "Basic "
     * followed by the Base64 of "admin:x".
     */
    static HttpResponse<String> get(String path, String user, String password) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "application/json");
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        // A fresh client per call carries no session between requests, so each request must
        // authenticate on its own.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void versionsAnswerTheSignedInAdmin() throws Exception {
        HttpResponse<String> version = get("/system/version", "admin", PASSWORD);
        assertEquals(200, version.statusCode());
        assertTrue(version.body().contains(CommonSystemUtils.VERSION), version.body());
        HttpResponse<String> display = get("/system/displayversion", "admin", PASSWORD);
        assertEquals(200, display.statusCode());
        assertTrue(display.body().contains(CommonSystemUtils.DISPLAY_VERSION), display.body());
    }

    @Test
    void missingOrWrongCredentialsAreRefused() throws Exception {
        // The first request has no credentials and the second has a wrong password; both must get
        // 401.
        assertEquals(401, get("/system/version", null, null).statusCode());
        assertEquals(401, get("/system/version", "admin", "wrong").statusCode());
    }

    @Test
    void aRemoteComponentRunsInAChildJvm() throws Exception {
        RemoteBeanMetadata bean = new RemoteBeanMetadata();
        bean.setName("Echo");
        bean.setBeanClass(Echo.class);
        // The module is rooted at the server directory and has empty properties.
        ModuleInfo module = new ModuleInfo(CommonSystemUtils.SERVER_DIR, new Properties());
        MethodInvoker invoker = context.getBean("methodInvokerFactory", PooledMethodInvokerFactory.class)
                .create("echo", "Test", module, bean, new Properties(), 1);
        try {
            Method echo = Echo.class.getMethod("echo", String.class);
            Object reply = invoker.invoke(echo, new Object[] {"hi"});
            // The reply must start with "hi from " and must not carry the test JVM's own pid,
            // which proves the call ran in another process.
            assertTrue(reply.toString().startsWith("hi from ") && !reply.equals("hi from " + ProcessHandle.current().pid()), String.valueOf(reply));
        } finally {
            // Closed in finally so the invoker is closed even when the assertion fails.
            invoker.close();
        }
    }

    @Test
    void aRemoteComponentStartsWhenItsVmargsFileHasOnlyComments() throws Exception {
        // A temporary modules root whose "echo" subdirectory holds a java.vmargs file containing
        // nothing but a comment line.
        File modules = Files.createTempDirectory("modules").toFile();
        File module = new File(modules, "echo");
        assertTrue(module.mkdir());
        Files.writeString(new File(module, "java.vmargs").toPath(), "# no arguments\n");
        RemoteBeanMetadata bean = new RemoteBeanMetadata();
        bean.setName("Echo");
        // Matches the subdirectory name, so the module directory containing the vmargs file is the
        // one used.
        bean.setModule("echo");
        bean.setBeanClass(Echo.class);
        MethodInvoker invoker = context.getBean("methodInvokerFactory", PooledMethodInvokerFactory.class)
                .create("echoVmargs", "Test", new ModuleInfo(modules.getPath(), new Properties()), bean, new Properties(), 1);
        try {
            Object reply = invoker.invoke(Echo.class.getMethod("echo", String.class), new Object[] {"hi"});
            // This case only checks that the child answered; it does not compare pids.
            assertTrue(reply.toString().startsWith("hi from "), String.valueOf(reply));
        } finally {
            invoker.close();
        }
    }

    @Test
    void aChildJvmStoppedWhileItRunsTellsEachCallbackOnce() throws Exception {
        JavaProcess process = context.getBean(JDKRegistry.class).create("waiter", Waiter.class.getName(), null);
        // The child's class path gets the test class so it can load Waiter as its main class.
        process.getClassPath().add(Waiter.class);
        AtomicInteger destroyed = new AtomicInteger();
        process.addCallback(ended -> destroyed.incrementAndGet());
        process.start();
        // close() throws IllegalStateException until the process has launched, so it is retried
        // every 50 ms until it succeeds.
        while (true) {
            try {
                process.close();
                break;
            } catch (IllegalStateException notYetLaunched) {
                Thread.sleep(50);
            }
        }
        // Polls while getExitCode() is still 0, for at most 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && process.getExitCode() == 0; i++) {
            Thread.sleep(50);
        }
        // The extra wait gives a second callback time to arrive, so the count of exactly one is
        // meaningful.
        Thread.sleep(500);
        assertEquals(1, destroyed.get());
    }
}
