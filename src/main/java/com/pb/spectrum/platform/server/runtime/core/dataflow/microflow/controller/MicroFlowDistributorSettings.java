/*
 * Settings of the distributing stage: the DistributorSettings XML written when a distributed stage
 * is converted, read back with external entities switched off.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MicroFlowDistributorSettings implements Settings {

    private DistributorSettings distributorSettings;

    @Override
    public ValidationResults initialize(String settings) throws StageException {
        ValidationResults validationResults = new ValidationResults();
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // With external general and parameter entities off and external DTD loading off, the
            // parser does not fetch files or URLs that the settings text refers to.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            // A new JAXBContext is built on every call.
            Unmarshaller unmarshaller = JAXBContext.newInstance(DistributorSettings.class).createUnmarshaller();
            // Unmarshalling with the declared type binds the root element to DistributorSettings
            // without relying on a registered root element.
            distributorSettings = unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(new StringReader(settings))),
                    DistributorSettings.class).getValue();
        } catch (Exception e) {
            // The exception's message is added as it is.
            validationResults.addError(e.getMessage());
        }
        return validationResults;
    }

    public DistributorSettings getDistributorSettings() {
        return distributorSettings;
    }
}
