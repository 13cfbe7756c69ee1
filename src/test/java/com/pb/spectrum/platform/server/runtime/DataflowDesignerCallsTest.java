package com.pb.spectrum.platform.server.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;

/**
 * What the dataflow designer asks of the runtime: validation of a job dataflow and the preview of
 * one stage, called on the started server's dataflowRuntimeManager.
 */
class DataflowDesignerCallsTest {
    static ConfigurableApplicationContext server;
    static DataflowRuntimeManager runtime;
    static DataflowConfigurationManager dataflows;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("spectrum.http.port", Integer.toString(socket.getLocalPort()));
        }
        System.setProperty("spectrum.admin.password", "designer-secret");
        server = PlatformServer.start();
        runtime = server.getBean("dataflowRuntimeManager", DataflowRuntimeManager.class);
        dataflows = server.getBean("dataflowConfigurationManager", DataflowConfigurationManager.class);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** A job reading id,name lines and writing them again; its channel carries the given transformers. */
    static DataflowVersionDefinition job(String transformers) throws Exception {
        String xml = """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                <dataflow id="designed-1" name="designed" version="1" type="Job">
                    <properties/>
                    <stages>
                        <stage id="s1">
                            <stage_name>Read from Delimited File</stage_name><label>Read</label>
                            <settings><delimited_file><location><path>in.csv</path></location><fields>id,name</fields></delimited_file></settings>
                            <options/><input_ports/>
                            <output_ports><output_port id="p1"><name>out</name><channel>c1</channel></output_port></output_ports>
                            <num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size>
                        </stage>
                        <stage id="s2">
                            <stage_name>Write to Delimited File</stage_name><label>Write</label>
                            <settings><delimited_file><location><path>out.csv</path></location><fields>id,name</fields></delimited_file></settings>
                            <options/>
                            <input_ports><input_port id="p2"><name>in</name><channel>c1</channel></input_port></input_ports>
                            <output_ports/>
                            <num_instances>0</num_instances><distributed>false</distributed><batch_size>0</batch_size>
                        </stage>
                    </stages>
                    <channels><channel id="c1"><field_transformers>%s</field_transformers></channel></channels>
                    <inputs/><outputs/><options/><reports/><notifications/><service_exposures/>
                </dataflow>
                """.formatted(transformers);
        return dataflows.parseDataflowXML(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The converter transformer of the id field from one type to another. */
    static String converter(String fromType, String toType) {
        return """
                <field_transformer name="converter"><settings><ConverterFieldTransformerSettings>
                <fieldName>id</fieldName><fromType>%s</fromType><toType>%s</toType>
                </ConverterFieldTransformerSettings></settings></field_transformer>""".formatted(fromType, toType);
    }

    @Test
    void validationRefusesAConversionBetweenUnknownTypesAndAcceptsAPlainChannel() throws Exception {
        ValidationResults refused = runtime.validateDataflow(job(converter("string", "nosuchtype")));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getErrors().toString().contains("Unable to find type definition for type name: nosuchtype"), refused.toString());

        ValidationResults noConverter = runtime.validateDataflow(job(converter("boolean", "date")));
        assertTrue(noConverter.getErrors().toString().contains("Unable to find converter to convert from type [boolean] to [date]"),
                noConverter.toString());

        ValidationResults accepted = runtime.validateDataflow(job(""));
        assertTrue(accepted.isSuccess(), accepted.toString());
        ValidationResults converted = runtime.validateDataflow(job(converter("string", "integer") + converter("integer", "bigdecimal")));
        assertTrue(converted.isSuccess(), converted.toString());
    }

    @Test
    void convertersFailTheRecordOrTakeTheDefaultAndReadPatterns() throws Exception {
        TypeConverterFactory converters = server.getBean("conversionRuntimeManager", TypeConverterFactory.class);
        assertThrows(FailDataMapException.class, () -> converters.create(String.class, Integer.class,
                FailedTransformationAction.FailRecord, null, null, null).convert("12x"));
        assertThrows(TypeConverterException.class, () -> converters.create(String.class, Integer.class).convert("12.5"));
        assertEquals(0, converters.create(String.class, Integer.class, FailedTransformationAction.UseDefaultValue, null, "0", null)
                .convert("twelve"));
        Map<String, Serializable> options = new HashMap<>(Map.of("type_converter.bigdecimal.pattern", "#,##0.00"));
        assertEquals(new BigDecimal("1234.50"), converters.create(String.class, BigDecimal.class, null, Locale.GERMANY, null, options)
                .convert("1.234,50"));
        options = new HashMap<>(Map.of("type_converter.date.pattern", "dd.MM.yyyy"));
        assertEquals("31.12.2024", converters.create(Date.class, String.class, null, null, null, options).convert(Date.valueOf("2024-12-31")));
    }

    @Test
    void previewOfOneStageReturnsItsOutputRecords() throws Exception {
        DataMapFactory factory = server.getBean("dataMapFactory", DataMapFactory.class);
        List<DataMap> input = new ArrayList<>();
        input.add(factory.create(Map.<String, Object>of("id", "1", "name", "Ann")));
        input.add(factory.create(Map.<String, Object>of("id", "2", "name", "Bob")));

        List<Collection<DataMap>> output = runtime.previewStage("Pass Through", null, null, List.of(input));

        assertEquals(1, output.size());
        List<DataMap> records = new ArrayList<>(output.get(0));
        assertEquals(2, records.size());
        assertEquals("Ann", records.get(0).get("name"));
        assertEquals("2", records.get(1).get("id"));
    }
}
