/*
 * Compiles each XSD once, caches it by path, and validates XML strings or streams against it. An
 * invalid document ends with a SAXException from the validator.
 */
package com.g1.cdq.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/** Validates XML against an XSD found on the class path (context class loader first). */
public class SchemaValidator {

	/**
	 * Static, so every SchemaValidator instance shares the compiled schemas. Schema objects may be
	 * used by several threads at once.
	 */
	private static final Map<String, Schema> schemas = new ConcurrentHashMap<String, Schema>();

	public void validate(String xml, String schemaPath) throws SAXException, IOException {
		validate(new StreamSource(new StringReader(xml)), schemaPath);
	}

	public void validate(InputStream xml, String schemaPath) throws SAXException, IOException {
		validate(new StreamSource(xml), schemaPath);
	}

	private void validate(Source source, String schemaPath) throws SAXException, IOException {
		// A new Validator on each call, because validators are not thread safe while schemas are.
		getSchema(schemaPath).newValidator().validate(source);
	}

	private Schema getSchema(String schemaPath) throws SAXException, IOException {
		Schema schema = schemas.get(schemaPath);
		// Two threads may both compile a missing schema; the later put replaces the earlier one
		// with an equal result.
		if (schema == null) {
			URL url = null;
			// The context class loader is tried first so resources of the calling application are
			// found, then this class's own loader.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl != null) {
				url = cl.getResource(schemaPath);
			}
			if (url == null) {
				url = SchemaValidator.class.getClassLoader().getResource(schemaPath);
			}
			if (url == null) {
				// A missing schema is not cached, so a later call looks again.
				throw new IOException("Schema not found on the class path: " + schemaPath);
			}
			schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
			schemas.put(schemaPath, schema);
		}
		return schema;
	}
}
