package com.g1.cdq.util.xml;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath lookups relative to a node and element writing, shared by marshallers and builders.
 * A null context node finds nothing; a value is the trimmed text of the node found, and blank
 * text counts as missing.
 */
public abstract class AbstractMarshaller {

	private static final NodeList EMPTY = new NodeList() {
		public Node item(int index) {
			return null;
		}

		public int getLength() {
			return 0;
		}
	};

	// XPath objects are not thread safe, and marshallers may be shared (OptionBuilder keeps one).
	private static final ThreadLocal<XPath> XPATH = new ThreadLocal<XPath>() {
		@Override
		protected XPath initialValue() {
			return XPathFactory.newInstance().newXPath();
		}
	};

	protected NodeList getNodes(Node context, String path) {
		if (context == null) {
			return EMPTY;
		}
		try {
			return (NodeList) XPATH.get().evaluate(path, context, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Invalid XPath: " + path, e);
		}
	}

	protected Node getNode(Node context, String path) {
		if (context == null) {
			return null;
		}
		try {
			return (Node) XPATH.get().evaluate(path, context, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Invalid XPath: " + path, e);
		}
	}

	/** The untrimmed text of the node at path, or null when there is no such node. */
	protected String getStringValue(Node context, String path) {
		Node node = getNode(context, path);
		return node == null ? null : node.getTextContent();
	}

	protected String getNodeValue(Node context, String path) {
		return getNodeValue(context, path, null);
	}

	protected String getNodeValue(Node context, String path, String defaultValue) {
		String text = getStringValue(context, path);
		if (text == null || text.trim().length() == 0) {
			return defaultValue;
		}
		return text.trim();
	}

	protected boolean getBooleanValue(Node context, String path) {
		return getBooleanValue(context, path, false);
	}

	protected boolean getBooleanValue(Node context, String path, boolean defaultValue) {
		String value = getNodeValue(context, path);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	protected int getIntValue(Node context, String path) {
		return getIntValue(context, path, 0);
	}

	protected int getIntValue(Node context, String path, int defaultValue) {
		String value = getNodeValue(context, path);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	protected Element addElement(Node parent, String name) {
		return addElement(parent, name, null);
	}

	/** Appends a child element to parent, with the given text unless it is null. */
	protected Element addElement(Node parent, String name, String text) {
		Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element element = document.createElement(name);
		if (text != null) {
			element.appendChild(document.createTextNode(text));
		}
		parent.appendChild(element);
		return element;
	}
}
