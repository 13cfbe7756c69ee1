/*
 * Reads an element with no declared type as a single text value. Each child node is serialised
 * with a standard XML transformer, and the pieces are concatenated in document order. If at least
 * one child is an element, the result is that markup. Otherwise the result is the element's plain
 * text content.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an element of no declared type as text: its text when it holds only text, otherwise its
 * child content as XML markup.
 */
public class XmlAnyDataNodeBuilder extends XmlDataNodeBuilder {

    private final MappingType type;

    public XmlAnyDataNodeBuilder(String namespaceURI, String name, MappingType type, boolean qualified, FieldMap fieldMap) {
        super(namespaceURI, name, qualified, fieldMap);
        this.type = type;
    }

    @Override
    protected Object buildElement(Element element) throws MapperException {
        StringBuilder markup = new StringBuilder();
        boolean hasElements = false;
        try {
            // One transformer serves every child. The XML declaration is omitted, so each piece is
            // a bare fragment that joins cleanly with the next.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Every child is serialised, including text and other nodes, but only an element
                // child switches the result to markup.
                hasElements |= child.getNodeType() == Node.ELEMENT_NODE;
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(child), new StreamResult(writer));
                markup.append(writer);
            }
        } catch (TransformerException e) {
            throw new MapperException("Cannot read the content of " + name, e);
        }
        // For example, <note>x<b>y</b></note> gives "x<b>y</b>", and <note>a b</note> gives "a b".
        // An element with no children gives an empty string.
        return hasElements ? markup.toString() : element.getTextContent();
    }

    @Override
    public Field getField() {
        return getFieldMap().createField(type.toFieldType());
    }
}
