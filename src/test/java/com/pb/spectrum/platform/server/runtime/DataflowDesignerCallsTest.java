/*
 * Starts a platform server on a free port, with a temporary two-line CSV as job input, and checks
 * what the dataflow designer needs from the runtime. Validation and type conversion are called
 * directly on beans taken from the started context. Stage preview, dataflow inspection and stream
 * access instead go through the client proxies built by designer() and streams(), which both sign
 * in as admin on the same port. The job helper fills one XML template with the input path and a
 * channel's field transformers and parses it through the configuration manager, so each test
 * varies only the converters it needs. All tests share the static server, managers and input file
 * set in start.
 */
package com.pb.spectrum.platform.server.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.math.BigDecimal;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.type.FailDataMapException;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.platform.server.PlatformServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.streaming.HttpStreamingServiceFactory;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.DataflowInspection;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInfo;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl.RemoteStageControllerImpl;

/**
 * What the dataflow designer asks of the runtime: validation of a job dataflow, called on the
 * started server's dataflowRuntimeManager, and the preview of one stage and data inspection,
 * called as the designer does, through /remoting/DataflowRuntimeProvider and the server's streams.
 */
class DataflowDesignerCallsTest {
    static final String PASSWORD = "designer-secret";
    static int port;
    /**
     * Holds the rows 1,Ann and 2,Bob. Every job built by job() reads this file and names its
     * output as the same path plus .out.
     */
    static Path input;
    static ConfigurableApplicationContext server;
    static DataflowRuntimeManager runtime;
    static DataflowConfigurationManager dataflows;

    @BeforeAll
    static void start() throws Exception {
        // The socket only reserves a number long enough to read it. It is closed before the server
        // binds the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("spectrum.http.port", Integer.toString(port));
        System.setProperty("spectrum.admin.password", PASSWORD);
        input = Files.createTempFile("designer", ".csv");
        // Two rows, so inspection later expects exactly two read data maps.
        Files.writeString(input, "1,Ann\n2,Bob\n");
        server = PlatformServer.start();
        // Beans are looked up by name and type; getBean throws if either bean is missing, which
        // fails every test in the class.
        runtime = server.getBean("dataflowRuntimeManager", DataflowRuntimeManager.class);
        dataflows = server.getBean("dataflowConfigurationManager", DataflowConfigurationManager.class);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** A job reading id,name lines and writing them again; its channel carries the given transformers. */
    static DataflowVersionDefinition job(String transformers) throws Exception {
        // %1$s appears twice, once as the read path and once with .out appended as the write path.
        // %2$s goes inside field_transformers, so an empty string gives channel c1 no
        // transformers.
        String xml = """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                <dataflow id="designed-1" name="designed" version="1" type="Job">
                    <properties/>
                    <stages>
                        <stage id="s1">
                            <stage_name>Read from Delimited File</stage_name><label>Read</label>
                            <settings><delimited_file><location><path>%1$s</path><protocol>file</protocol></location><fields>id,name</fields></delimited_file></settings>
                            <options/><input_ports/>
                            <output_ports><output_port id="p1"><name>out</name><channel>c1</channel></output_port></output_ports>
                            <num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size>
                        </stage>
                        <stage id="s2">
                            <stage_name>Write to Delimited File</stage_name><label>Write</label>
                            <settings><delimited_file><location><path>%1$s.out</path><protocol>file</protocol></location><fields>id,name</fields></delimited_file></settings>
                            <options/>
                            <input_ports><input_port id="p2"><name>in</name><channel>c1</channel></input_port></input_ports>
                            <output_ports/>
                            <num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size>
                        </stage>
                    </stages>
                    <channels><channel id="c1"><field_transformers>%2$s</field_transformers></channel></channels>
                    <inputs/><outputs/><options/><reports/><notifications/><service_exposures/>
                </dataflow>
                """.formatted(input, transformers);
        // The text is encoded as UTF-8 to match the encoding declared in its XML header.
        return dataflows.parseDataflowXML(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The converter transformer of the id field from one type to another. */
    static String converter(String fromType, String toType) {
        // Only the id field is converted. For example, converter("string", "integer") yields one
        // field_transformer element, and several such strings may be concatenated to chain
        // conversions on the same field.
        return """
                <field_transformer name="converter"><settings><ConverterFieldTransformerSettings>
                <fieldName>id</fieldName><fromType>%s</fromType><toType>%s</toType>
                </ConverterFieldTransformerSettings></settings></field_transformer>""".formatted(fromType, toType);
    }

    @Test
    void validationRefusesAConversionBetweenUnknownTypesAndAcceptsAPlainChannel() throws Exception {
        // Validation reports problems in its results rather than throwing, so the test matches the
        // error text.
        ValidationResults refused = runtime.validateDataflow(job(converter("string", "nosuchtype")));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getErrors().toString().contains("Unable to find type definition for type name: nosuchtype"), refused.toString());

        // Both type names here are expected to resolve, so the expected error moves on to finding
        // a converter from boolean to date.
        ValidationResults noConverter = runtime.validateDataflow(job(converter("boolean", "date")));
        assertTrue(noConverter.getErrors().toString().contains("Unable to find converter to convert from type [boolean] to [date]"),
                noConverter.toString());

        // An empty transformer list must validate, which shows the template itself is valid and
        // the earlier failures come from the converters.
        ValidationResults accepted = runtime.validateDataflow(job(""));
        assertTrue(accepted.isSuccess(), accepted.toString());
        // Two steps on id: string to integer, then integer to bigdecimal. Each step's target type
        // is the next step's source type.
        ValidationResults converted = runtime.validateDataflow(job(converter("string", "integer") + converter("integer", "bigdecimal")));
        assertTrue(converted.isSuccess(), converted.toString());
    }

    @Test
    void convertersFailTheRecordOrTakeTheDefaultAndReadPatterns() throws Exception {
        TypeConverterFactory converters = server.getBean("conversionRuntimeManager", TypeConverterFactory.class);
        // As the other calls show, the six-argument form takes the failure action, locale, default
        // value text and options in that order; null leaves each unset. With FailRecord, the
        // unparsable "12x" surfaces as FailDataMapException.
        assertThrows(FailDataMapException.class, () -> converters.create(String.class, Integer.class,
                FailedTransformationAction.FailRecord, null, null, null).convert("12x"));
        // The two-argument form sets no failure action, and "12.5" is not an integer, so the plain
        // TypeConverterException comes out.
        assertThrows(TypeConverterException.class, () -> converters.create(String.class, Integer.class).convert("12.5"));
        // With UseDefaultValue and default text "0", the unparsable "twelve" converts to the
        // Integer 0.
        assertEquals(0, converters.create(String.class, Integer.class, FailedTransformationAction.UseDefaultValue, null, "0", null)
                .convert("twelve"));
        // Under the German locale, "." groups and "," marks decimals, so "1.234,50" read with
        // pattern #,##0.00 gives 1234.50. BigDecimal.equals also compares scale, so the expected
        // value keeps two decimals.
        Map<String, Serializable> options = new HashMap<>(Map.of("type_converter.bigdecimal.pattern", "#,##0.00"));
        assertEquals(new BigDecimal("1234.50"), converters.create(String.class, BigDecimal.class, null, Locale.GERMANY, null, options)
                .convert("1.234,50"));
        options = new HashMap<>(Map.of("type_converter.date.pattern", "dd.MM.yyyy"));
        // The pattern writes the day and month as two digits, then the four-digit year, with dots
        // between.
        assertEquals("31.12.2024", converters.create(Date.class, String.class, null, null, null, options).convert(Date.valueOf("2024-12-31")));
    }

    @Test
    void previewOfOneStageReturnsItsOutputRecords() throws Exception {
        DataMapFactory factory = server.getBean("dataMapFactory", DataMapFactory.class);
        List<DataMap> input = new ArrayList<>();
        input.add(factory.create(Map.<String, Object>of("id", "1", "name", "Ann")));
        input.add(factory.create(Map.<String, Object>of("id", "2", "name", "Bob")));

        // Each element of the outer list is one record list. With the two middle arguments null,
        // Pass Through is expected to return exactly one collection of output records.
        List<Collection<DataMap>> output = designer().previewStage("Pass Through", null, null, List.of(input));

        assertEquals(1, output.size());
        // The collection is copied to a list to check records by position, so this expects them in
        // input order.
        List<DataMap> records = new ArrayList<>(output.get(0));
        assertEquals(2, records.size());
        assertEquals("Ann", records.get(0).get("name"));
        assertEquals("2", records.get(1).get("id"));
    }

    @Test
    void inspectionStreamsTheRecordsReadOnceAndUnknownStreamIdsAreRefused() throws Exception {
        DataflowInspection inspection = new DataflowInspection();
        inspection.setDataflowVersionDefinition(job(""));
        InspectionInfo info = designer().inspectDataflow(inspection);

        String data;
        // The preview is fetched once through the streaming client as admin and closed after all
        // bytes are read.
        try (InputStream stream = streams().getStream(info.getPreviewPath()).getInputStream()) {
            data = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(data.startsWith("<dataflow_data><state>SUCCEEDED</state>"), data);
        // Cuts out the pre-transform section only. Splitting on "<data_map>" gives one piece
        // before the first tag plus one per record, so 3 pieces means the 2 input lines were read.
        String read = data.substring(data.indexOf("<pre_transform_data_maps>"), data.indexOf("</pre_transform_data_maps>"));
        assertEquals(3, read.split("<data_map>").length, read);
        assertTrue(read.contains("<name>name</name><value>Ann</value>") && read.contains("<name>id</name><value>2</value>"), read);

        // A second fetch of the same preview path must fail with FileNotFoundException, so a
        // preview stream can be read only once.
        assertThrows(FileNotFoundException.class, () -> streams().getStream(info.getPreviewPath()).getInputStream());
        // Writing to the unknown stream id does not fail yet. The server's 404 surfaces only when
        // close ends the upload and reads the reply, as the exception message checked below shows.
        OutputStream unknown = streams().postStream("no-such-stream").getOutputStream();
        unknown.write("1,Ann\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(assertThrows(IOException.class, unknown::close).getMessage().contains("HTTP 404"));
    }

    @Test
    void aRemoteStageRunWhoseResponseStreamIsUnknownFails() {
        // The controller is built directly with unknown run, request and response stream names,
        // empty lists and null for the other arguments. execute must end in RemoteStageException.
        RemoteStageControllerImpl controller = new RemoteStageControllerImpl("no-such-run", List.of(), List.of(), streams(),
                null, null, null, "no-such-request", "no-such-response", DataflowDesignerCallsTest.class.getClassLoader());
        assertThrows(RemoteStageException.class, controller::execute);
    }

    /** The designer's runtime: the server's, through /remoting, signed in as admin. */
    static DataflowRuntimeProvider designer() {
        // Each call builds a new server entry and proxy pointing at the test server's port, so
        // nothing is shared between calls.
        RemoteServer remote = new RemoteServer("designer", "designer");
        remote.setHost("localhost");
        remote.setPort(port);
        remote.setUsername("admin");
        remote.setPassword(PASSWORD);
        return new RemoteServerEntry(remote).createService(DataflowRuntimeProvider.class);
    }

    /** The designer's client of the server's streams, signed in as admin. */
    static StreamingService streams() {
        StreamingService streams = new HttpStreamingServiceFactory().create("localhost", port, false);
        // The Authorization value is set by hand as HTTP Basic for admin, the same form the REST
        // calls use.
        streams.setAuthString("Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        return streams;
    }
}
