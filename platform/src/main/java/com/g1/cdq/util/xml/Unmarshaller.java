package com.g1.cdq.util.xml;

import org.w3c.dom.Node;

/** Reads an object from an XML node. */
public interface Unmarshaller<T> {
	T unmarshall(Node node) throws MarshallerException;
}
