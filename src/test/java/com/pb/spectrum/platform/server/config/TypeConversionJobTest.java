/*
 * Starts one server for the whole class on a free HTTP port, reusing FlowHistoryTest's password
 * and HTTP helpers and pointing FlowHistoryTest.base at this server's configuration manager. The
 * conversion test imports jobs whose single channel converts the amount field from string to a
 * target type, runs them and compares the written lines. The registration test loads a Spring
 * types file through TypeRegistrationHandler and checks that closing the context it returns
 * removes the parent type together with its child.
 */
package com.pb.spectrum.platform.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.FileSystemResource;

import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.config.api.type.TypeConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRegistrationHandler;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

/** Jobs whose channel converts a field between the base types the server registers at start, over HTTP (FlowHistoryTest's calls). */
public class TypeConversionJobTest {

    /**
     * JUnit makes one directory for the class, so both tests and the importJob helper share it for
     * inputs and job outputs.
     */
    @TempDir
    static Path dir;
    static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the operating system pick a free port; the socket is closed again
        // before the server is started on that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Both properties are set before PlatformServer.start below, so the server it starts sees
        // this port and password.
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.admin.password", FlowHistoryTest.PASSWORD);
        context = PlatformServer.start();
        FlowHistoryTest.base = "http://localhost:" + port + "/managers/PlatformConfiguration";
    }

    @AfterAll
    static void stop() {
        // Shuts the shared server down once both tests have run.
        context.close();
    }

    /** Imports a job copying id,amount lines whose channel converts amount from string to toType; the expose answer. */
    static String importJob(String name, Path input, String toType) throws Exception {
        // Starts from FlowHistoryTest's job XML, rewrites either field order to id,amount, and
        // swaps the empty field_transformers element for one converter on amount; a template
        // lacking one of these strings is left unchanged there.
        String xml = FlowHistoryTest.jobXml(name, input, dir.resolve(name + "-out.txt"), "")
                .replace("id,name", "id,amount").replace("name,id", "id,amount")
                .replace("<field_transformers/>", "<field_transformers><field_transformer name=\"converter\"><settings>"
                        + "<ConverterFieldTransformerSettings><fieldName>amount</fieldName><fromType>string</fromType><toType>"
                        + toType + "</toType></ConverterFieldTransformerSettings></settings></field_transformer></field_transformers>");
        FlowHistoryTest.call("POST", "/dataflows/true", "application/xml", xml);
        // The expose answer is returned as text so a caller can inspect a refusal, such as the
        // unknown-type message checked for money.
        return new String(FlowHistoryTest.send("PUT", "/dataflows/" + name + "/exposed", "application/json", "true").body());
    }

    @Test
    void jobsConvertAmountsAndAnUnknownTypeIsRefusedByName() throws Exception {
        Path input = dir.resolve("amounts.csv");
        // Converting to double drops the leading zeros and the trailing zero: "007" is written as
        // 7.0 and "12.50" as 12.5.
        Files.writeString(input, "1,007\n2,12.50\n");
        importJob("AmountsToDouble", input, "double");
        FlowHistoryTest.runJob("AmountsToDouble");
        assertEquals(List.of("1,7.0", "2,12.5"), Files.readAllLines(dir.resolve("AmountsToDouble-out.txt")));

        // Overwriting the shared input is harmless because AmountsToDouble has already run and
        // written its own output file.
        Files.writeString(input, "1,007\n2,-12\n");
        importJob("AmountsToInteger", input, "integer");
        FlowHistoryTest.runJob("AmountsToInteger");
        assertEquals(List.of("1,7", "2,-12"), Files.readAllLines(dir.resolve("AmountsToInteger-out.txt")));

        // No type named money is registered, so exposing this job fails and the answer names the
        // missing type.
        String refused = importJob("AmountsToMoney", input, "money");
        assertTrue(refused.contains("Unable to find type definition for type name: money"), refused);

        List<String> types = context.getBean(TypeConfigurationProvider.class).getTypeConfigurations().stream().map(t -> t.getName()).toList();
        // containsAll lets the server register further types beyond these eight base ones.
        assertTrue(types.containsAll(List.of("string", "integer", "long", "double", "bigdecimal", "boolean", "date", "datetime")), types.toString());
    }

    @Test
    void closingATypesContextUnregistersItsTypesWithTheirChildTypes() throws Exception {
        Path file = dir.resolve("spectrum-types-closed.xml");
        // Declares a uuid type with a locale child type, so closing the context can be checked
        // against both levels.
        Files.writeString(file, "<beans xmlns=\"http://www.springframework.org/schema/beans\"><bean class=\"com.g1.dcg.stage.DefaultComplexTypes\">"
                + "<property name=\"specifications\"><list><bean class=\"com.g1.dcg.stage.TypeSpecification\"><property name=\"name\" value=\"uuid\"/>"
                + "<property name=\"typeClassName\" value=\"java.util.UUID\"/><property name=\"childSpecifications\"><list>"
                + "<bean class=\"com.g1.dcg.stage.TypeSpecification\"><property name=\"name\" value=\"locale\"/>"
                + "<property name=\"typeClassName\" value=\"java.util.Locale\"/></bean></list></property></bean></list></property></bean></beans>");
        TypeRuntimeManager types = context.getBean("typeRuntimeManager", TypeRuntimeManager.class);
        // registerResource hands back a context of its own, separate from the server's, whose
        // lifetime controls these types.
        ConfigurableApplicationContext typesContext = context.getBean(TypeRegistrationHandler.class)
                .registerResource(new FileSystemResource(file.toFile()), getClass().getClassLoader());
        // The child type is resolvable by its own name as soon as its parent's file is registered.
        assertNotNull(types.getTypeDefinition("locale"));
        // Closing only the returned context, not the server, must remove both the parent and its
        // child type.
        typesContext.close();
        assertNull(types.getTypeDefinition("uuid"));
        assertNull(types.getTypeDefinition("locale"));
    }
}
