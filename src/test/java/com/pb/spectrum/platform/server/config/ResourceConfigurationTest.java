/*
 * Starts the platform server once on a free port with a fixed admin password, then drives its
 * management REST endpoints under /managers/ over HTTP with Basic credentials. Two tests also take
 * the JDBC configuration and runtime beans straight from the Spring context. The server runs in
 * this JVM, so an in-memory Derby database created here through DriverManager is the one a saved
 * connection reaches. All tests share the one server, so the connections, pools and mounts they
 * create stay for later tests, and a test that switches on directory restriction switches it off
 * again in a finally block.
 */
package com.pb.spectrum.platform.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;

/** Starts the server and works its resources: JDBC connections, resource pools, file browsing. */
public class ResourceConfigurationTest {

    /**
     * Set as a system property before the server starts and sent as the Basic credentials of every
     * call, so both sides always agree.
     */
    static final String PASSWORD = "resources-secret";
    /**
     * Body for testing a saved connection by name: it names the connection type and its factory
     * class, not a connection of its own.
     */
    static final String JDBC_TYPE = "{\"factoryClass\":\"com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl.JdbcResourceConnectionFactory\",\"name\":\"JDBC\"}";
    /**
     * Set by start and closed by stop; the bean lookups in the JDBC tests go through it.
     */
    static ConfigurableApplicationContext context;
    /**
     * Ends in a slash, so the paths passed to call have no leading slash.
     */
    static String base;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binding port 0 lets the operating system choose a free port; the socket is closed before
        // the server starts so the server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before PlatformServer.start so the server started on the next line reads them.
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.admin.password", PASSWORD);
        context = PlatformServer.start();
        base = "http://localhost:" + port + "/managers/";
    }

    @AfterAll
    static void stop() {
        // Stops the server; the system properties set in start remain set in the JVM.
        context.close();
    }

    /**
     * Sends the request with the admin Basic header and a JSON body, or an empty body when json is
     * null, and returns the response whatever its status, since HttpClient does not throw on 4xx
     * or 5xx.
     */
    static HttpResponse<String> call(String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // Content-Type is sent only when there is a body.
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        // A new client per call keeps no cookies or session between calls.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Built by concatenation without escaping, so name and database must not contain quotes or
     * backslashes.
     */
    static String derbyConnection(String name, String database) {
        return "{\"name\":\"" + name + "\",\"typeName\":\"JDBC\",\"properties\":{\"driver\":\"Derby\",\"database\":\"" + database + "\"}}";
    }

    @Test
    void jdbcResourceConnectionsAreCreatedAndTestedAgainstDerby() throws Exception {
        // Checks the JDBC connection type is offered before connections of that type are saved.
        assertTrue(call("GET", "PlatformConfiguration/resourceconnections/types", null).body().contains("\"JDBC\""));
        assertEquals(200, call("POST", "PlatformConfiguration/resourceconnections/connections", derbyConnection("orders", "ordersdb")).statusCode());
        assertEquals(200, call("POST", "PlatformConfiguration/resourceconnections/connections", derbyConnection("sales", "salesdb")).statusCode());
        // A second connection named orders is refused with 409 even with a different database, so
        // the name is the key.
        assertEquals(409, call("POST", "PlatformConfiguration/resourceconnections/connections", derbyConnection("orders", "otherdb")).statusCode());

        // Tests the saved orders connection by name; the next call tests a definition that is sent
        // whole and not stored.
        assertEquals(200, call("POST", "PlatformConfiguration/resourceconnections/test/orders", JDBC_TYPE).statusCode());
        assertEquals(200, call("POST", "PlatformConfiguration/resourceconnections/test", derbyConnection("unsaved", "scratchdb")).statusCode());
        // The JDBC URL driver takes the url as given; no registered driver accepts this
        // subprotocol, so DriverManager's No suitable driver message comes back in the body with a
        // 404.
        HttpResponse<String> bad = call("POST", "PlatformConfiguration/resourceconnections/test",
                "{\"name\":\"bad\",\"typeName\":\"JDBC\",\"properties\":{\"driver\":\"JDBC URL\",\"url\":\"jdbc:nosuchdb:x\"}}");
        assertEquals(404, bad.statusCode());
        assertTrue(bad.body().contains("No suitable driver"), bad.body());

        // The saved connection is also read through the datasource API, which reports the Derby
        // driver name and the database.
        HttpResponse<String> database = call("GET", "PlatformConfiguration/datasource/connections/database/sales", null);
        assertEquals(200, database.statusCode());
        assertTrue(database.body().contains("\"driverName\":\"Derby\"") && database.body().contains("salesdb"), database.body());
        HttpResponse<String> all = call("GET", "PlatformConfiguration/datasource/connections", null);
        assertTrue(all.body().contains("\"orders\"") && all.body().contains("\"sales\""), all.body());
    }

    @Test
    void jdbcConnectionIsBrowsedToItsTables() throws Exception {
        // The nanoTime suffix gives a fresh database name, so CREATE TABLE cannot meet tables left
        // by an earlier test in this JVM.
        String database = "browsedb" + System.nanoTime();
        // create=true makes Derby create the in-memory database; with no user given, the tables
        // land in the APP schema.
        try (Connection connection = DriverManager.getConnection("jdbc:derby:memory:" + database + ";create=true");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE CUSTOMERS (ID INT PRIMARY KEY, NAME VARCHAR(40))");
            statement.execute("CREATE TABLE INVOICES (ID INT, TOTAL DECIMAL(10,2))");
        }
        assertEquals(200, call("POST", "PlatformConfiguration/resourceconnections/connections", derbyConnection("browse", database)).statusCode());

        // From here the test calls the providers directly instead of going through REST.
        DataSourceConnection connection = context.getBean(JdbcDataSourceConfigurationProvider.class).getConnectionByName("browse");
        JdbcDataSourceRuntimeProvider jdbc = context.getBean(JdbcDataSourceRuntimeProvider.class);
        assertTrue(jdbc.testConnection(connection));
        // An empty path lists the top level, where schema APP appears by name.
        assertTrue(names(jdbc.findDataSourceItems(connection, "", null, 0)).contains("APP"));
        // Under /APP the items are folders by object type; the folder whose path ends in /TABLE
        // holds the tables.
        Set<DataSourceItem> folders = jdbc.findDataSourceItems(connection, "/APP", null, 0);
        DataSourceItem tablesFolder = folders.stream().filter(i -> i.getPath().endsWith("/TABLE")).findFirst().orElseThrow();
        Set<String> tables = names(jdbc.findDataSourceItems(connection, tablesFolder.getPath(), null, 0));
        assertTrue(tables.contains("CUSTOMERS") && tables.contains("INVOICES"), tables.toString());
        // CUSTOMERS has ID and NAME, so its metadata has 2 fields.
        assertEquals(2, jdbc.getEntityMetadata(connection, tablesFolder.getPath() + "/CUSTOMERS").getFields().size());
    }

    @Test
    void tableWithUnderscoreIsBrowsedToItsOwnColumns() throws Exception {
        // In JDBC metadata name patterns an underscore matches any one character, so ORDERXLINES
        // also matches ORDER_LINES; the test checks that only ORDER_LINES and its single column
        // are returned, not ORDERXLINES with its two.
        String database = "underscoredb" + System.nanoTime();
        try (Connection connection = DriverManager.getConnection("jdbc:derby:memory:" + database + ";create=true");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE ORDER_LINES (ID INT)");
            statement.execute("CREATE TABLE ORDERXLINES (ID INT, QTY INT)");
        }
        assertEquals(200, call("POST", "PlatformConfiguration/resourceconnections/connections", derbyConnection("underscore", database)).statusCode());

        DataSourceConnection connection = context.getBean(JdbcDataSourceConfigurationProvider.class).getConnectionByName("underscore");
        // The path is written by hand in the same /schema/type/table form the browsing test finds.
        DataSourceEntity entity = context.getBean(JdbcDataSourceRuntimeProvider.class).getEntityMetadata(connection, "/APP/TABLE/ORDER_LINES");
        assertEquals("ORDER_LINES", entity.getName());
        assertEquals(1, entity.getFields().size());
    }

    /**
     * Collects the item names into a set; equal names collapse into one.
     */
    static Set<String> names(Set<DataSourceItem> items) {
        return items.stream().map(DataSourceItem::getName).collect(Collectors.toSet());
    }

    @Test
    void databaseResourcePoolsAreKept() throws Exception {
        // Two pools under one product and module, each with its own maxActive and JDBC URL.
        String pools = "[{\"product\":\"Acme\",\"module\":\"Geo\",\"name\":\"pool1\",\"maxActive\":4,\"properties\":{\"url\":\"jdbc:derby:memory:pool1;create=true\"}},"
                + "{\"product\":\"Acme\",\"module\":\"Geo\",\"name\":\"pool2\",\"maxActive\":2,\"properties\":{\"url\":\"jdbc:derby:memory:pool2;create=true\"}}]";
        assertEquals(200, call("POST", "PlatformConfiguration/resource/dbresources", pools).statusCode());
        // Names come back in order from the ProductAPI path; the body is compared exactly.
        assertEquals("[\"pool1\",\"pool2\"]", call("GET", "ProductAPI/resource/dbresources/Acme/Geo/names", null).body());
        // Reposting pool1 is refused with 409; the next call shows a maxActive of 0 is refused
        // with 406.
        assertEquals(409, call("POST", "PlatformConfiguration/resource/dbresources", "[{\"product\":\"Acme\",\"module\":\"Geo\",\"name\":\"pool1\",\"maxActive\":1}]").statusCode());
        assertEquals(406, call("POST", "PlatformConfiguration/resource/dbresources", "[{\"product\":\"Acme\",\"module\":\"Geo\",\"name\":\"pool3\",\"maxActive\":0}]").statusCode());

        // Built by hand because call always sends JSON headers, and poolsize takes its new size as
        // a plain-text body.
        HttpRequest poolsize = HttpRequest.newBuilder(URI.create(base + "PlatformConfiguration/resource/dbresources/Acme/Geo/pool1/poolsize"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "text/plain").PUT(HttpRequest.BodyPublishers.ofString("9")).build();
        assertEquals(200, HttpClient.newHttpClient().send(poolsize, HttpResponse.BodyHandlers.ofString()).statusCode());
        // The size of 9 is read back from the pool itself.
        assertTrue(call("GET", "PlatformConfiguration/resource/dbresources/Acme/Geo/pool1", null).body().contains("\"maxActive\":9"));

        assertEquals(200, call("DELETE", "PlatformConfiguration/resource/dbresources/Acme/Geo/pool2", null).statusCode());
        // After the delete only pool1 is left, read this time through the PlatformConfiguration
        // path, so both paths list the same pools.
        assertEquals("[\"pool1\"]", call("GET", "PlatformConfiguration/resource/dbresources/Acme/Geo/names", null).body());
    }

    @Test
    void poolUpdateNamingAnUnknownPoolChangesNone() throws Exception {
        // %d is filled with maxActive; the same pool is posted with 3 and then updated with 5.
        String tiles = "{\"product\":\"Acme\",\"module\":\"Maps\",\"name\":\"tiles\",\"maxActive\":%d,\"properties\":{}}";
        assertEquals(200, call("POST", "ProductAPI/resource/dbresources", "[" + tiles.formatted(3) + "]").statusCode());
        // The update names tiles and an unknown pool together; it answers 404, and the next line
        // shows tiles still has 3, so the known pool is not changed either.
        assertEquals(404, call("PUT", "ProductAPI/resource/dbresources", "[" + tiles.formatted(5) + ","
                + "{\"product\":\"Acme\",\"module\":\"Maps\",\"name\":\"nosuch\",\"maxActive\":1,\"properties\":{}}]").statusCode());
        assertTrue(call("GET", "ProductAPI/resource/dbresources/Acme/Maps/tiles", null).body().contains("\"maxActive\":3"));
    }

    @Test
    void localFileServerIsBrowsedWithinItsMounts(@TempDir Path dir) throws Exception {
        // Builds data with a subfolder and two files, and a private folder beside it that no mount
        // will cover.
        Files.createDirectories(dir.resolve("data/in"));
        Files.writeString(dir.resolve("data/a.csv"), "a");
        Files.writeString(dir.resolve("data/b.csv"), "b");
        Files.createDirectories(dir.resolve("private"));
        String root = dir.toFile().getCanonicalPath().replace(File.separatorChar, '/');

        assertTrue(call("GET", "PlatformConfiguration/fileservers", null).body().contains("\"protocol\":\"file\""));
        // Before any mount, the root listing offers the local file server.
        assertTrue(call("GET", "PlatformConfiguration/filesystem/list", null).body().contains("esfile://localhost/"));
        // Restriction is still off, so an absolute path is listed even though list passes
        // restricted=true.
        String listing = list("esfile://localhost" + root + "/data").body();
        assertTrue(listing.contains("\"a.csv\"") && listing.contains("\"b.csv\"") && listing.contains("\"in\""), listing);

        // Mounts root/data under the name data.
        assertEquals(204, call("POST", "PlatformConfiguration/security/directory/mounts", "{\"name\":\"data\",\"path\":\"" + root + "/data\"}").statusCode());
        // The finally block switches restriction off again even when an assertion fails, so other
        // tests on the shared server browse without it; the data mount itself is left in place.
        assertEquals(204, call("PUT", "PlatformConfiguration/security/directory/enabled", "true").statusCode());
        try {
            // With restriction on, the mount name stands for its directory, and child URLs are
            // built from the mount name too.
            listing = list("esfile://localhost/data").body();
            assertTrue(listing.contains("\"a.csv\"") && listing.contains("esfile://localhost/data/in"), listing);
            // The private folder lies outside every mount and is refused with 500 and a not
            // accessible message.
            HttpResponse<String> outside = list("esfile://localhost" + root + "/private");
            assertEquals(500, outside.statusCode());
            assertTrue(outside.body().contains("not accessible"), outside.body());
        } finally {
            call("PUT", "PlatformConfiguration/security/directory/enabled", "false");
        }
    }

    @Test
    void aMountWhoseNameStartsWithAnotherMountsNameIsBrowsedInItsOwnDirectory(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("first"));
        Files.createDirectories(dir.resolve("second"));
        Files.writeString(dir.resolve("second/s.csv"), "s");
        String root = dir.toFile().getCanonicalPath().replace(File.separatorChar, '/');

        assertEquals(204, call("POST", "PlatformConfiguration/security/directory/mounts", "{\"name\":\"logs\",\"path\":\"" + root + "/first\"}").statusCode());
        assertEquals(204, call("POST", "PlatformConfiguration/security/directory/mounts", "{\"name\":\"logs2\",\"path\":\"" + root + "/second\"}").statusCode());
        assertEquals(204, call("PUT", "PlatformConfiguration/security/directory/enabled", "true").statusCode());
        try {
            String listing = list("esfile://localhost/logs2").body();
            assertTrue(listing.contains("\"s.csv\""), listing);
        } finally {
            call("PUT", "PlatformConfiguration/security/directory/enabled", "false");
            // Both mounts are removed by one call that takes a comma-separated list of names.
            call("DELETE", "PlatformConfiguration/security/directory/mounts/logs,logs2", null);
        }
    }

    /**
     * The whole esfile URL is encoded into one path segment, so its colon and slashes do not split
     * the request path; includeFiles=true asks for files as well as folders.
     */
    static HttpResponse<String> list(String url) throws Exception {
        return call("GET", "PlatformConfiguration/filesystem/list/" + URLEncoder.encode(url, StandardCharsets.UTF_8) + "?restricted=true&includeFiles=true", null);
    }
}
