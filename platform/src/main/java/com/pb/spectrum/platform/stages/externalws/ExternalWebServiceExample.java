/*
 * Builds an invoker for the external web-service classes by hand. An inline XML schema supplies
 * the request mapper for Order and the response parser for Quote, and a REST definition points at
 * args[0]. A factory then joins that definition with a pass-through input parser, a one-record
 * output mapper and a stage interface factory. Each sample record goes through invoke and is
 * printed beside its result.
 */
package com.pb.spectrum.platform.stages.externalws;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.server.common.data.DefaultDataMap;
import com.pb.spectrum.platform.stages.externalws.api.RestWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.XmlMapperBuilderFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.XmlDataNodeBuilderFactoryImpl;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.StageInterfaceFactoryImpl;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvoker;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.rest.RestWebServiceInvokerFactoryImpl;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.springframework.http.HttpMethod;

/**
 * Example of the external web-service classes: a REST invoker posts each record as the XML of the
 * schema's Order element to the URL given as the one argument, and parses the answer, a Quote
 * element, into a record. It sends two records and prints each with its parsed answer.
 */
public final class ExternalWebServiceExample {

    /**
     * The global Order and Quote elements live in this target namespace, so the QName lookups
     * below need it; elementFormDefault qualified puts their child elements in it as well.
     */
    static final String NS = "urn:example:orders";
    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='" + NS + "'"
            + " elementFormDefault='qualified'>"
            + "<xs:element name='Order'><xs:complexType><xs:sequence>"
            + "<xs:element name='customer' type='xs:string'/><xs:element name='quantity' type='xs:int'/>"
            + "</xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name='Quote'><xs:complexType><xs:sequence>"
            + "<xs:element name='customer' type='xs:string'/><xs:element name='total' type='xs:decimal'/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>";

    private ExternalWebServiceExample() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void main(String[] args) throws Exception {
        XmlSchema schema = new XmlSchemaCollection().read(new StringReader(XSD));
        RestWebServiceInvokerDefinition definition = new RestWebServiceInvokerDefinition();
        // With no program argument, args[0] throws ArrayIndexOutOfBoundsException before any
        // request is made.
        definition.setLocationURI(args[0]);
        definition.setMethod(HttpMethod.POST);
        definition.setRequestFormat("application/xml");
        definition.setResponseFormat("application/xml");
        definition.setRequestMapper((Mapper) new XmlMapperBuilderFactory().create(schema.getElementByName(new QName(NS, "Order"))));
        // The builder factory returns a list; only its first entry becomes the response parser.
        definition.setResponseParser((DataNodeParser) new XmlDataNodeBuilderFactoryImpl()
                .create(schema.getElementByName(new QName(NS, "Quote"))).get(0));

        RestWebServiceInvokerFactoryImpl factory = new RestWebServiceInvokerFactoryImpl();
        // the record is the request data as it is
        factory.setInputParserFactory(mapper -> new DataNodeParser<DataMap>() {
            // The record itself is the request data, with no copy or renaming, so the keys put
            // below must match the field names the request mapper reads.
            public Map<String, Object> parse(DataMap record) {
                return record;
            }

            // The parser reports the request mapper's fields as its own, since the record reaches
            // the mapper unchanged.
            public List<Field> getFields() {
                return mapper.getFields();
            }
        });
        // one output record per answer
        factory.setOutputMapperFactory(parser -> new Mapper<List<DataMap>>() {
            // Wraps the parsed answer in a single DefaultDataMap, so each response yields exactly
            // one output record.
            public List<DataMap> map(Map<String, Object> data) {
                return Collections.singletonList(new DefaultDataMap(data));
            }

            // The output fields are the response parser's fields, because the parsed map becomes
            // the record as it is.
            public List<Field> getFields() {
                return parser.getFields();
            }
        });
        factory.setStageInterfaceFactory(new StageInterfaceFactoryImpl());
        factory.setSupportedContentTypes(Collections.singletonList("application/json"));
        // The invoker is built once here and reused for both records.
        WebServiceInvoker invoker = factory.create(definition);

        // Each row holds a customer and then a quantity; the quantity is boxed as an Integer,
        // which matches the schema's xs:int element.
        for (Object[] order : new Object[][] {{"ACME", 3}, {"Globex", 12}}) {
            DataMap record = new DefaultDataMap();
            record.put("customer", order[0]);
            record.put("quantity", order[1]);
            // Prints the input record, an arrow and invoke's result.
            System.out.println(record + " -> " + invoker.invoke(record));
        }
    }
}
