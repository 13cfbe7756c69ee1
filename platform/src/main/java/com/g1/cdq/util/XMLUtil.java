/*
 * Turns XML text or a stream into a DOM document and prints a document back as indented text. Both
 * createDocument methods use the one parser setup in newBuilder, so a change there affects every
 * parse.
 */
package com.g1.cdq.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Parses and prints DOM documents (namespace aware, no DTDs or external entities). */
public final class XMLUtil {
    private XMLUtil() {
    }

    public static Document createDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        // The string is read through a character reader, so any encoding named in the XML prolog
        // is not used to decode it.
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static Document createDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        try {
            return newBuilder().parse(in);
        } finally {
            // The stream is closed here even when parsing fails, so the caller gives it up and
            // must not read from it afterwards.
            in.close();
        }
    }

    /** Callers (ComponentDeploymentBuilder) take no checked exception: a failure is unchecked. */
    public static String asXML(Document document) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // An empty list of allowed protocols stops the transformer from fetching external DTDs
            // or stylesheets while it prints.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = factory.newTransformer();
            // This asks only for line breaks and nesting; the indent width is left to the
            // transformer's default.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException("Unable to print XML document", e);
        }
    }

    /**
     * A new factory and builder on each call, because DocumentBuilder instances are not meant to
     * be shared between threads.
     */
    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // A document that declares a DOCTYPE fails to parse with a SAXException instead of having
        // a DTD loaded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }
}
