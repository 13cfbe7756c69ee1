/*
 * Base for builders that turn an XML specification element into an object. The element is either
 * parsed from a string or taken as given and stored in specElement. Subclasses implement build()
 * and read their settings through the protected helpers, which pass specElement to the lookups
 * inherited from the marshaller.
 */
package com.pb.spectrum.platform.server.runtime.core.util.xml;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.AbstractMarshaller;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.Builder;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Common base class of Builder implementations.
 *
 */

public abstract class AbstractBuilder extends AbstractMarshaller implements Builder {

	/**
	 * Set only by the constructors and read by every helper and by subclasses.
	 */
	protected Element specElement;


	/**
	 * @param xml an XML fragment specifying the attributes needed
	 *				to build an instance.
	 */
	protected AbstractBuilder(String xml) throws BuildException {
		try {
			specElement = XMLUtil.createDocument(xml).getDocumentElement();
		} catch (ParserConfigurationException | IOException | SAXException e) {
			// Parser setup, I/O and parse errors are all wrapped, so callers handle only
			// BuildException.
			throw new BuildException(e);
		}
	}

	/**
	 * @param element an XML element specifying the attributes needed
	 *				to build an instance.
	 */
	protected AbstractBuilder(Element element) {
		// The element is kept by reference, so changes made to it later show up in build().
		specElement = element;
	}


	/**
	 * Get a new instance built to the publicly declared API of the Builder
	 * implementation. Uses the specification element set at construction
	 * to understand which instance to build.
	 *
	 * @return the built instance
	 */
	public abstract Object build() throws BuildException;


	/**
	 * Attempts to get node value.
	 */
	protected String getNodeValue(String node) {
		// Looks up the named node under the specification element.
		return getNodeValue(specElement, node);
	}

	protected String getNodeValue(String node, String defaultValue) {
		return getNodeValue(specElement, node, defaultValue);
	}

	protected boolean getBooleanValue(String node) {
		return getBooleanValue(specElement, node);
	}

	protected boolean getBooleanNodeValue(String node, boolean defaultValue) {
		// The default is passed through to the inherited lookup.
		return getBooleanValue(specElement, node, defaultValue);
	}
}
