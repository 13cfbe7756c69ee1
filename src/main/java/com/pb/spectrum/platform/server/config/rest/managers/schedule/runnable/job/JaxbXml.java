/*
 * Converts the JAXB-annotated runnable classes to XML text and back, and both Job and Processflow
 * delegate their serialize and deserialize calls to it. Each call builds a new JAXBContext for the
 * class it is given, so no state is kept between calls.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Writes and reads the runnable XML of scheduled tasks (no XML declaration; DTDs and external
 * entities are not resolved while reading).
 */
final class JaxbXml {

    private JaxbXml() {
    }

    static String write(Object root) throws JAXBException {
        StringWriter writer = new StringWriter();
        Marshaller marshaller = JAXBContext.newInstance(root.getClass()).createMarshaller();
        // JAXB_FRAGMENT leaves out the XML declaration, so the text starts directly at the root
        // element.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(root, writer);
        return writer.toString();
    }

    static <T> T read(String xml, Class<T> type) throws JAXBException {
        // Null, empty or whitespace-only text returns null instead of failing; for example "   "
        // returns null.
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(xml));
            // Unmarshalling against a declared type binds the root element whatever its name.
            return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(reader, type).getValue();
        } catch (XMLStreamException e) {
            // Stream-parser errors are wrapped so that callers deal with a single checked
            // exception type.
            throw new JAXBException(e);
        }
    }
}
