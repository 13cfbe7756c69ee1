/*
 * Builds an XML request mapper and response parser from an inline XSD and checks that a record
 * survives the trip to XML and back. It then drives the SOAP and REST invokers against an HTTP
 * server that runs in the same process on loopback. The server checks the Basic auth header and,
 * on /soap, the SOAPAction header, and it returns a SOAP fault for the customer BAD. The static
 * fields are shared state: start() must set schema, server and base before any test runs. The
 * handler writes lastBody and lastPath for each request, and tests read them after invoke returns.
 */
package com.pb.spectrum.platform.stages.externalws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.server.common.data.DefaultDataMap;
import com.pb.spectrum.platform.stages.externalws.api.BasicAuthenticationSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.PathField;
import com.pb.spectrum.platform.stages.externalws.api.RestWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SoapWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WSSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.InputParserFactory;
import com.pb.spectrum.platform.stages.externalws.api.runtime.OutputMapperFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.XmlMapperBuilderFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.XmlDataNodeBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.XmlDataNodeBuilderFactoryImpl;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.StageInterfaceFactoryImpl;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvocationException;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvoker;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.rest.RestWebServiceInvokerFactoryImpl;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.soap.SoapWebServiceInvokerFactoryImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.w3c.dom.Element;

/** XML mappers and parsers built from an XSD, and both invokers against a local HTTP endpoint. */
class ExternalWebServiceTest {
    /**
     * elementFormDefault='qualified' puts child elements in this namespace as well, which is why
     * the assertions below look them up with getElementsByTagNameNS.
     */
    static final String NS = "urn:test:orders";
    /**
     * Request fields come in element order and then the attribute: customer, quantity, the
     * optional note, the tags wrapper holding repeated tag, and the required id. The response has
     * a string status, a decimal total and a repeated line of sku and count.
     */
    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='" + NS + "'"
            + " elementFormDefault='qualified'>"
            + "<xs:element name='OrderRequest'><xs:complexType><xs:sequence>"
            + "<xs:element name='customer' type='xs:string'/><xs:element name='quantity' type='xs:int'/>"
            + "<xs:element name='note' type='xs:string' minOccurs='0'/>"
            + "<xs:element name='tags'><xs:complexType><xs:sequence>"
            + "<xs:element name='tag' type='xs:string' maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element>"
            + "</xs:sequence><xs:attribute name='id' type='xs:long' use='required'/></xs:complexType></xs:element>"
            + "<xs:element name='OrderResponse'><xs:complexType><xs:sequence>"
            + "<xs:element name='status' type='xs:string'/><xs:element name='total' type='xs:decimal'/>"
            + "<xs:element name='line' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
            + "<xs:element name='sku' type='xs:string'/><xs:element name='count' type='xs:int'/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element>"
            + "</xs:schema>";
    /**
     * Two line elements, so the parsed "line" field is a list of two records; total parses to the
     * decimal 12.50, whose scale must match BigDecimal("12.50") for equals to hold.
     */
    static final String RESPONSE = "<t:OrderResponse xmlns:t='" + NS + "'><t:status>OK</t:status><t:total>12.50</t:total>"
            + "<t:line><t:sku>A1</t:sku><t:count>2</t:count></t:line><t:line><t:sku>B2</t:sku><t:count>1</t:count></t:line>"
            + "</t:OrderResponse>";
    /**
     * A SOAP 1.1 envelope; String.format puts either the response or a fault in place of %s.
     */
    static final String ENVELOPE = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>%s</s:Body></s:Envelope>";
    /**
     * The Authorization value a Basic client sends for user:secret, the Base64 of the UTF-8 bytes;
     * any other value gets a 401.
     */
    static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));

    static XmlSchema schema;
    static HttpServer server;
    static String base;
    /**
     * Volatile because the server's handler thread writes these and the test thread reads them
     * once invoke has returned.
     */
    static volatile String lastBody;
    static volatile String lastPath;

    @BeforeAll
    static void start() throws Exception {
        schema = new XmlSchemaCollection().read(new StringReader(XSD));
        // Port 0 lets the operating system choose a free port, so base must be built from the
        // bound address after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body and path are recorded before any check, so they are kept even for requests
            // that are refused.
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastPath = exchange.getRequestURI().toString();
            boolean soap = exchange.getRequestURI().getPath().equals("/soap");
            String body;
            int status = 200;
            // Checks run in this order: wrong credentials get 401, then a /soap request without
            // the quoted action "urn:order" gets 400, then a BAD customer gets 500 with a fault.
            if (!AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = "";
            } else if (soap && !"\"urn:order\"".equals(exchange.getRequestHeaders().getFirst("SOAPAction"))) {
                status = 400;
                body = "";
            } else if (soap && lastBody.contains(">BAD<")) {
                status = 500;
                // The faultstring is what the SOAP test expects back as the exception's
                // description.
                body = String.format(ENVELOPE, "<s:Fault><faultcode>s:Client</faultcode><faultstring>Unknown customer</faultstring></s:Fault>");
            } else {
                body = soap ? String.format(ENVELOPE, RESPONSE) : RESPONSE;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", soap ? "text/xml; charset=utf-8" : "application/xml");
            // With HttpServer, a length of -1 means no response body; 0 would mean a chunked body
            // of unknown length, so empty replies must use -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    static Mapper<DOMSource> requestMapper() {
        // The mapper comes from the global OrderRequest element; the cast fixes the DOM source
        // type the tests rely on.
        return (Mapper<DOMSource>) new XmlMapperBuilderFactory().create(schema.getElementByName(new QName(NS, "OrderRequest")));
    }

    static XmlDataNodeBuilder responseParser() {
        // The first builder the factory returns is used as the root parser of an OrderResponse
        // document.
        return new XmlDataNodeBuilderFactoryImpl().create(schema.getElementByName(new QName(NS, "OrderResponse"))).get(0);
    }

    /**
     * A valid request without the optional note: id is a Long for xs:long, and tags is a two-item
     * list that maps into the tags wrapper.
     */
    static DataMap order(String customer) {
        DataMap record = new DefaultDataMap();
        record.put("id", 7L);
        record.put("customer", customer);
        record.put("quantity", 3);
        record.put("tags", Arrays.asList("red", "blue"));
        return record;
    }

    @Test
    void mapsARecordToXmlAndXmlBackToARecord() {
        Mapper<DOMSource> mapper = requestMapper();
        // Elements first in schema order, then the id attribute last.
        assertEquals(Arrays.asList("customer", "quantity", "note", "tags", "id"),
                mapper.getFields().stream().map(Field::getName).collect(Collectors.toList()));

        // Here the mapped source holds a whole Document, and its root is the namespaced
        // OrderRequest.
        Element root = ((org.w3c.dom.Document) mapper.map(order("ACME")).getNode()).getDocumentElement();
        assertEquals(NS, root.getNamespaceURI());
        assertEquals("OrderRequest", root.getLocalName());
        assertEquals("7", root.getAttribute("id"));
        assertEquals("ACME", root.getElementsByTagNameNS(NS, "customer").item(0).getTextContent());
        assertEquals("3", root.getElementsByTagNameNS(NS, "quantity").item(0).getTextContent());
        // A field missing from the record produces no element at all, not an empty one.
        assertEquals(0, root.getElementsByTagNameNS(NS, "note").getLength());
        assertEquals(2, root.getElementsByTagNameNS(NS, "tag").getLength());
        assertEquals("blue", root.getElementsByTagNameNS(NS, "tag").item(1).getTextContent());

        DataMap missing = order("ACME");
        missing.remove("customer");
        // customer has no minOccurs='0', so mapping a record without it must fail.
        assertThrows(MapperException.class, () -> mapper.map(missing));

        // parse the request back with a parser built from the same element
        XmlDataNodeBuilder parser = new XmlDataNodeBuilderFactoryImpl()
                .create(schema.getElementByName(new QName(NS, "OrderRequest"))).get(0);
        // Round trip: id comes back as a Long from the attribute, quantity as an Integer, and tags
        // as a flat list taken out of its wrapper.
        Map<String, Object> parsed = parser.parse(mapper.map(order("ACME")));
        assertEquals(7L, parsed.get("id"));
        assertEquals(3, parsed.get("quantity"));
        assertEquals(Arrays.asList("red", "blue"), parsed.get("tags"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void repeatedElementReferenceMapsAList() {
        // An element reference repeated without bound; the record field takes the referenced
        // element's name, code, and holds a list.
        XmlSchema refs = new XmlSchemaCollection().read(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
                + " xmlns:t='" + NS + "' targetNamespace='" + NS + "' elementFormDefault='qualified'>"
                + "<xs:element name='code' type='xs:string'/><xs:element name='Codes'><xs:complexType><xs:sequence>"
                + "<xs:element name='id' type='xs:int'/><xs:element ref='t:code' maxOccurs='unbounded'/>"
                + "</xs:sequence></xs:complexType></xs:element></xs:schema>"));
        Mapper<DOMSource> mapper = (Mapper<DOMSource>) new XmlMapperBuilderFactory().create(refs.getElementByName(new QName(NS, "Codes")));
        DataMap record = new DefaultDataMap();
        record.put("id", 1);
        record.put("code", Arrays.asList("a", "b"));

        XmlDataNodeBuilder parser = new XmlDataNodeBuilderFactoryImpl().create(refs.getElementByName(new QName(NS, "Codes"))).get(0);
        assertEquals(Arrays.asList("a", "b"), parser.parse(mapper.map(record)).get("code"));
    }

    @Test
    void soapInvokerSendsTheMappedRequestAndMapsTheResponse() throws Exception {
        SoapWebServiceInvokerDefinition definition = new SoapWebServiceInvokerDefinition();
        definition.setLocationURI(base + "/soap");
        definition.setTimeout(10);
        // Must match the handler's check, or every call gets a 400.
        definition.setSoapAction("urn:order");
        definition.setSecurity(new BasicAuthenticationSecurityDefinition("user", "secret"));
        definition.setRequestMapper(requestMapper());
        definition.setResponseParser(responseParser());

        SoapWebServiceInvokerFactoryImpl factory = new SoapWebServiceInvokerFactoryImpl();
        // All three factories are set before create, because the invoker's parsers, mappers and
        // ports come from them.
        factory.setInputParserFactory(inputParsers());
        factory.setOutputMapperFactory(outputMappers());
        factory.setStageInterfaceFactory(new StageInterfaceFactoryImpl());
        WebServiceInvoker invoker = factory.create(definition);

        // Five fields (customer, quantity, note, tags, id), passed through from the request mapper
        // by inputParsers.
        assertEquals(5, invoker.getStageInterface().getInputPorts().get(0).getSchema().getFields().size());
        List<DataMap> output = invoker.invoke(order("ACME"));
        // The handler has already run by the time invoke returns, so lastBody holds this request.
        assertTrue(lastBody.contains("ACME") && lastBody.contains("OrderRequest"), lastBody);
        assertResponse(output);

        // The 500 fault response surfaces as an exception carrying the faultstring.
        WebServiceInvocationException fault = assertThrows(WebServiceInvocationException.class,
                () -> invoker.invoke(order("BAD")));
        assertEquals("Unknown customer", fault.getDescription());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    void restInvokerPostsXmlToTheExpandedUri() throws Exception {
        RestWebServiceInvokerDefinition definition = new RestWebServiceInvokerDefinition();
        // {id} is filled from the record's id field through the path parameter, giving /orders/7.
        definition.setLocationURI(base + "/orders/{id}");
        definition.setTimeout(10);
        definition.setMethod(HttpMethod.POST);
        definition.setRequestFormat("application/xml");
        definition.setResponseFormat("application/xml");
        definition.setSecurity(new BasicAuthenticationSecurityDefinition("user", "secret"));
        definition.setPathParameters(Collections.singletonList(new PathField("id", "id")));
        PathField mode = new PathField("mode", "mode");
        // The record has no mode field, so the default is used; URL encoding turns its space into
        // + in the query.
        mode.setDefaultValue("fast lane");
        definition.setQueryParameters(Collections.singletonList(mode));
        definition.setRequestMapper((Mapper) requestMapper());
        definition.setResponseParser((DataNodeParser) responseParser());

        RestWebServiceInvokerFactoryImpl factory = new RestWebServiceInvokerFactoryImpl();
        factory.setInputParserFactory(inputParsers());
        factory.setOutputMapperFactory(outputMappers());
        factory.setStageInterfaceFactory(new StageInterfaceFactoryImpl());
        factory.setSupportedContentTypes(Collections.singletonList("application/json"));
        WebServiceInvoker invoker = factory.create(definition);

        assertResponse(invoker.invoke(order("ACME")));
        // lastPath is the request URI with its query, exactly as the server received it.
        assertEquals("/orders/7?mode=fast+lane", lastPath);
        assertTrue(lastBody.contains("ACME"), lastBody);

        // The changed definition builds a fresh invoker whose credentials the server rejects with
        // 401.
        definition.setSecurity(new BasicAuthenticationSecurityDefinition("user", "wrong"));
        WebServiceInvoker refused = factory.create(definition);
        assertThrows(WebServiceInvocationException.class, () -> refused.invoke(order("ACME")));
    }

    @Test
    void restFactoryReportsAnUnsupportedSecurityType() {
        RestWebServiceInvokerDefinition definition = new RestWebServiceInvokerDefinition();
        definition.setLocationURI(base + "/orders");
        definition.setSecurity(new WSSecurityDefinition());
        RestWebServiceInvokerFactoryImpl factory = new RestWebServiceInvokerFactoryImpl();
        factory.setSupportedContentTypes(Collections.singletonList("application/json"));
        // The REST factory rejects WS-Security when create is called, before any request is sent,
        // and the exception names the message key and the type.
        ExternalWSRuntimeException e = assertThrows(ExternalWSRuntimeException.class, () -> factory.create(definition));
        assertEquals("pb.external.webservices.server.unsupportedSecurityType", e.getMessageKey());
        assertEquals(WSSecurityDefinition.TYPE, e.getArguments().get("type"));
    }

    /**
     * A single output record; line is a list of maps in document order, and count parses to the
     * Integer 2.
     */
    static void assertResponse(List<DataMap> output) {
        assertEquals(1, output.size());
        DataMap result = output.get(0);
        assertEquals("OK", result.get("status"));
        assertEquals(new BigDecimal("12.50"), result.get("total"));
        List<Map<String, Object>> lines = (List<Map<String, Object>>) result.get("line");
        assertEquals(2, lines.size());
        assertEquals("B2", lines.get(1).get("sku"));
        assertEquals(2, lines.get(0).get("count"));
    }

    /** The record is the request data as it is. */
    static InputParserFactory inputParsers() {
        // Passes the input record straight through as the request data; the field list is taken
        // from the request mapper, which sets the input port schema.
        return mapper -> new DataNodeParser<DataMap>() {
            public Map<String, Object> parse(DataMap record) {
                return record;
            }

            public List<Field> getFields() {
                return mapper.getFields();
            }
        };
    }

    /** One output record per response. */
    static OutputMapperFactory outputMappers() {
        // Wraps each parsed response in one DefaultDataMap, so every invoke yields exactly one
        // output record, with fields taken from the response parser.
        return parser -> new Mapper<List<DataMap>>() {
            public List<DataMap> map(Map<String, Object> data) {
                return Collections.singletonList(new DefaultDataMap(data));
            }

            public List<Field> getFields() {
                return parser.getFields();
            }
        };
    }
}
