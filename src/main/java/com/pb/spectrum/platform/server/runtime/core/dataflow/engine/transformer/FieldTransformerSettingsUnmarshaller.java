/*
 * Turns a settings XML string into an object of the given JAXB-bound class, so factories can read
 * their definitions. Parsing uses a namespace-aware SAX reader with external entities and external
 * DTD loading turned off. Every JAXB or parser error is rethrown as a FieldTransformerException
 * that wraps the cause.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FieldTransformerSettingsUnmarshaller<T> {

    public T unmarshall(String settings, Class settingsClass) throws FieldTransformerException {
        try {
            // A new JAXBContext is built on every call.
            JAXBContext context = JAXBContext.newInstance(settingsClass);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // parse through a reader that does not resolve external entities or DTDs
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            // The settings are read from characters through a StringReader, so no byte-level
            // encoding detection takes place.
            SAXSource source = new SAXSource(xmlReader, new InputSource(new StringReader(settings)));
            // The cast is unchecked: if settingsClass does not match T, the error only shows up
            // where the caller uses the result.
            T settingsObj = (T) unmarshaller.unmarshal(source);
            return settingsObj;
        } catch (JAXBException e) {
            throw new FieldTransformerException(e);
        } catch (ParserConfigurationException | SAXException e) {
            throw new FieldTransformerException(e);
        }
    }
}
