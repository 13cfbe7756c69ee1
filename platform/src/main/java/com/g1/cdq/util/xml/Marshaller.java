package com.g1.cdq.util.xml;

import org.w3c.dom.Node;

/** Writes an object as XML under a parent node. */
public interface Marshaller<T> {
	void marshall(T object, Node parent) throws MarshallerException;
}
