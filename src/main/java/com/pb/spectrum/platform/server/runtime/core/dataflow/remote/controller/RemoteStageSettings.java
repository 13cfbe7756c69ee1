/*
 * Holds the remote stage settings parsed from an XML string. initialize unmarshals the text into a
 * RemoteSettings through JAXB, and getRemoteSettings returns the result, which RemoteStage reads
 * during execute.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller;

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

/**
 * Implementation of {@link Settings} which wraps the {@link RemoteSettings}
 * object.
 *
 */
public class RemoteStageSettings implements Settings {

	private RemoteSettings remoteSettings;

	@Override
	public ValidationResults initialize(String settings) throws StageException{
		ValidationResults validationResults = new ValidationResults();
		try {
			StringReader reader = new StringReader(settings);
			// parser that does not resolve external entities or DTDs
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// JAXB needs namespace-aware SAX events to match elements to the RemoteSettings
			// mapping.
			parserFactory.setNamespaceAware(true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
			Unmarshaller unmarshaller = JAXBContext.newInstance(RemoteSettings.class).createUnmarshaller();
			// Passing RemoteSettings.class lets the root element be unmarshalled into that type
			// whatever its name; getValue then unwraps the JAXBElement.
			remoteSettings = unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(reader)), RemoteSettings.class).getValue();
			
		} catch (Exception e) {
			// Any parse or mapping failure becomes an error entry instead of an exception.
			// remoteSettings keeps its earlier value, which is null if no earlier call succeeded,
			// so callers must check the results.
			validationResults.addError(e.getMessage());
		}
		
		return validationResults;
	}
	
	public RemoteSettings getRemoteSettings() {
		return remoteSettings;
	}
	
}
