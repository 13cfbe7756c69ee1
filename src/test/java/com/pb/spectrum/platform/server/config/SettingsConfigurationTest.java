/*
 * Starts the platform server once on a free port with the admin password and points every request
 * at the PlatformConfiguration manager. Each test writes one group of settings over HTTP and reads
 * it back. Some tests also check the effect outside HTTP: the ConversionManager bean in the
 * context, lines written to System.out, and mail delivered to a local GreenMail SMTP server. The
 * context is shared, so settings written by one test stay in place for the others.
 */
package com.pb.spectrum.platform.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.g1.dcg.stage.type.ConversionConfiguration;
import com.g1.dcg.stage.type.ConversionManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pb.spectrum.platform.server.PlatformServer;

/** The server's settings over HTTP: conversion, log levels, reports, mail, application and sort settings. */
public class SettingsConfigurationTest {

    static final String PASSWORD = "test-admin-secret";
    static ConfigurableApplicationContext context;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        int port = freePort();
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
     * Used both for the server port and for the GreenMail SMTP port.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The path is appended to the base URL, so it starts with "/". Accept lists plain text as well
     * as JSON because some endpoints return bare strings, such as formatted dates and log levels.
     */
    static HttpResponse<String> call(String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Accept", "application/json, text/plain")
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception {
        return call("GET", path, null, null);
    }

    @Test
    void conversionDefaultsAndFormatPreview() throws Exception {
        // A German locale with the date pattern dd.MM.yyyy and the whole-number pattern #,##0.
        String configuration = "{\"defaultAction\":\"UseDefaultValue\",\"defaultIntegerValue\":\"0\",\"datePattern\":\"dd.MM.yyyy\","
                + "\"wholesPattern\":\"#,##0\",\"locale\":{\"language\":\"de\",\"country\":\"DE\",\"variant\":\"\"}}";
        assertEquals(200, call("PUT", "/conversion/configuration", "application/json", configuration).statusCode());
        HttpResponse<String> stored = get("/conversion/configuration");
        assertEquals(200, stored.statusCode(), stored.body());
        assertTrue(stored.body().contains("\"defaultAction\":\"UseDefaultValue\"") && stored.body().contains("\"datePattern\":\"dd.MM.yyyy\"")
                && stored.body().contains("\"country\":\"DE\""), stored.body());
        // The locale endpoint returns only the locale part of the stored configuration.
        assertEquals("{\"language\":\"de\",\"country\":\"DE\",\"variant\":\"\"}", get("/conversion/locale").body());
        // the runtime's converters read the same defaults
        ConversionConfiguration runtime = context.getBean(ConversionManager.class).getConversionConfiguration();
        // The date pattern reaches the runtime under the key type_converter.date.pattern.
        assertEquals("dd.MM.yyyy", runtime.getOptions().get("type_converter.date.pattern"));
        // Locale.GERMANY is the de_DE locale that was stored above.
        assertEquals(Locale.GERMANY, runtime.getLocale());
        assertTrue(get("/conversion/locale/descriptors").body().contains("\"name\":\"French (France)\""));

        // no pattern given: the stored one
        assertEquals("31.12.2012", get("/conversion/formatted/date").body());
        // %23 is the URL encoding of '#', so the pattern is #,##0.00. The German locale groups
        // with dots and uses a comma for decimals. The preview joins a positive and a negative
        // sample with " ; ".
        assertEquals("123.456.789,12 ; -123.456.789,12",
                get("/conversion/formatted/decimal?language=de&country=DE&variant=&pattern=%23,%23%230.00").body());
        // With no pattern given, the whole-number preview has no fraction digits, and the US
        // locale groups with commas.
        assertEquals("123,456,789 ; -123,456,789", get("/conversion/formatted/whole?language=en&country=US&variant=").body());
        // A date pattern the server does not accept gives 400.
        assertEquals(400, get("/conversion/formatted/date?pattern=yyyy-qq").statusCode());
    }

    @Test
    void logLevelChangeReachesTheServersOutput() throws Exception {
        Log log = LogFactory.getLog("com.g1.dcg.component.Lookup"); // a service log, at the system log's level
        PrintStream out = System.out;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // System.out is replaced with a buffer so the server's log output can be searched
        // afterwards.
        System.setOut(new PrintStream(written, true));
        try {
            assertEquals(200, call("PUT", "/logging/system", "text/plain", "DEBUG").statusCode());
            log.debug("first debug line");
            // A lowercase level is accepted. After switching to info, the second debug line must
            // be dropped while the info line still appears.
            assertEquals(200, call("PUT", "/logging/system", "text/plain", "info").statusCode());
            log.debug("second debug line");
            log.info("an info line");
        } finally {
            // System.out is restored in finally, so a failed call does not leave it redirected for
            // later tests.
            System.setOut(out);
        }
        String text = written.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("DEBUG") && text.contains("first debug line") && text.contains("an info line"), text);
        assertFalse(text.contains("second debug line"), text);
        // An unknown level name is refused with 400.
        assertEquals(400, call("PUT", "/logging/system", "text/plain", "LOUD").statusCode());
    }

    @Test
    void reportSettings() throws Exception {
        String settings = "{\"storeSnapshot\":true,\"archiveReport\":true,\"archiveOverwriteExisting\":false,\"defaultOutputFormat\":\"html\","
                + "\"outputFilenameDate\":true,\"outputFilenameSource\":false,\"outputFilenameStage\":true,\"archivePath\":\"/tmp/reports\"}";
        assertEquals(200, call("PUT", "/reporting/configuration", "application/json", settings).statusCode());
        // The stored settings must come back exactly as sent, field order included.
        assertEquals(settings, get("/reporting/configuration").body());
    }

    @Test
    void testMailReachesTheSmtpServer() throws Exception {
        int smtpPort = freePort();
        GreenMail mailServer = new GreenMail(new ServerSetup(smtpPort, "localhost", "smtp"));
        mailServer.start();
        try {
            // 70000 is above the highest TCP port, 65535, and the server refuses it with 500.
            assertEquals(500, call("PUT", "/notification/smtp", "application/json", "{\"hostname\":\"localhost\",\"port\":70000}").statusCode());
            assertEquals(200, call("PUT", "/notification/smtp", "application/json",
                    "{\"hostname\":\"localhost\",\"port\":" + smtpPort + ",\"fromAddress\":\"server@example.com\"}").statusCode());
            assertTrue(get("/notification/smtp").body().contains("\"port\":" + smtpPort));

            HttpResponse<String> sent = call("POST", "/notification/smtp/test", "application/json",
                    "{\"notification\":{\"subject\":\"Test mail\",\"message\":\"It works\",\"destinations\":[\"ops@example.com\",\"dev@example.com\"]}}");
            assertEquals(200, sent.statusCode(), sent.body());
            // Waits up to 5000 ms for two messages, one for each destination address. Only the
            // first message is checked after that.
            assertTrue(mailServer.waitForIncomingEmail(5000, 2));
            MimeMessage[] received = mailServer.getReceivedMessages();
            assertEquals("Test mail", received[0].getSubject());
            assertEquals("server@example.com", received[0].getFrom()[0].toString());
            assertTrue(((String) received[0].getContent()).contains("It works"));
        } finally {
            // The mail server is stopped in finally so that its port is released even when an
            // assertion fails.
            mailServer.stop();
        }
    }

    @Test
    void applicationSettings() throws Exception {
        // PUT replaces the value for an existing key: theme becomes light. The listing is ordered
        // by key, so grid comes before theme even though theme was written first.
        assertEquals(204, call("PUT", "/settings/designer", "application/json", "{\"key\":\"theme\",\"value\":\"dark\"}").statusCode());
        call("PUT", "/settings/designer", "application/json", "{\"key\":\"grid\",\"value\":\"10\"}");
        call("PUT", "/settings/designer", "application/json", "{\"key\":\"theme\",\"value\":\"light\"}");
        assertEquals("[{\"key\":\"grid\",\"value\":\"10\"},{\"key\":\"theme\",\"value\":\"light\"}]", get("/settings/designer").body());
        assertEquals("{\"key\":\"grid\",\"value\":\"10\"}", get("/settings/designer/grid").body());
        call("DELETE", "/settings/designer/grid", null, null);
        assertEquals("[{\"key\":\"theme\",\"value\":\"light\"}]", get("/settings/designer").body());
        // Each category keeps its own settings, so monitor stays empty.
        assertEquals("[]", get("/settings/monitor").body());
    }

    @Test
    void sortSettings() throws Exception {
        String settings = "{\"internalCacheSize\":500,\"externalCacheSize\":2000,\"useCompressedStream\":false,\"nullPrecedence\":\"LARGEST\"}";
        assertEquals(200, call("PUT", "/sorting/configuration", "application/json", settings).statusCode());
        // replace("500", "0") changes only internalCacheSize, because 2000 does not contain 500.
        // The cache size 0 is refused with 500, and the GET that follows shows the earlier
        // settings are unchanged.
        assertEquals(500, call("PUT", "/sorting/configuration", "application/json", settings.replace("500", "0")).statusCode());
        assertEquals(settings, get("/sorting/configuration").body());
    }
}
