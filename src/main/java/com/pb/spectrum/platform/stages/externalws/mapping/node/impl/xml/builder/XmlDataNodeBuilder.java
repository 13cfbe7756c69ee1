package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads one node of the schema from XML into record data. Elements are matched by local name,
 * and also by namespace when qualified. Used as the root of a tree, a builder is itself the
 * parser of a whole document.
 */
public abstract class XmlDataNodeBuilder implements DataNodeParser<DOMSource> {

    protected final String namespaceURI;
    protected final String name;
    protected final boolean qualified;
    private final FieldMap fieldMap;

    protected XmlDataNodeBuilder(String namespaceURI, String name, boolean qualified, FieldMap fieldMap) {
        this.namespaceURI = namespaceURI;
        this.name = name;
        this.qualified = qualified;
        this.fieldMap = fieldMap;
    }

    public FieldMap getFieldMap() {
        return fieldMap;
    }

    /**
     * The value of this node under parent (an element, or the document for the root), or null
     * when parent has none.
     */
    public Object build(Node parent) throws MapperException {
        Element element = firstElement(parent, name);
        return element != null ? buildElement(element) : null;
    }

    /**
     * One value per element of this node's name under parent, for a repeated node.
     */
    public List<Object> buildEach(Node parent) throws MapperException {
        List<Object> values = new ArrayList<>();
        for (Element element : elements(parent, name)) {
            values.add(buildElement(element));
        }
        return values;
    }

    /**
     * The value of one matching element.
     */
    protected abstract Object buildElement(Element element) throws MapperException;

    /**
     * The record field this node fills.
     */
    public abstract Field getField();

    @Override
    public List<Field> getFields() {
        return Collections.singletonList(getField());
    }

    /**
     * Reads a document (or an element) whose root is this node. An object root gives its own
     * record; any other root gives a record holding its one field.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> parse(DOMSource source) throws MapperException {
        Node node = source.getNode();
        if (node == null) {
            throw new MapperException("No XML to read " + name + " from");
        }
        Node parent = node;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            parent = node.getParentNode() != null ? node.getParentNode() : wrap(node);
        }
        Object value = parent != node.getParentNode() ? build(parent)
                : matches(node, name) ? buildElement((Element) node) : null;
        if (value == null) {
            throw new MapperException("The XML holds no element " + name);
        }
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put(fieldMap.getName(), value);
        return record;
    }

    private static Document wrap(Node element) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().newDocument();
            document.appendChild(document.importNode(element, true));
            return document;
        } catch (ParserConfigurationException e) {
            throw new MapperException("Cannot create an XML document", e);
        }
    }

    protected boolean matches(Node node, String localName) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        String nodeName = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        if (!localName.equals(nodeName)) {
            return false;
        }
        return !qualified || namespaceURI == null || namespaceURI.isEmpty() || namespaceURI.equals(node.getNamespaceURI());
    }

    protected List<Element> elements(Node parent, String localName) {
        List<Element> elements = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (matches(child, localName)) {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    protected Element firstElement(Node parent, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (matches(child, localName)) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * The fields of child nodes; an object child without a field of its own adds its children's.
     */
    protected static List<Field> childFields(List<XmlDataNodeBuilder> children) {
        List<Field> fields = new ArrayList<>();
        for (XmlDataNodeBuilder child : children) {
            if (!child.getFieldMap().isField() && child instanceof XmlObjectDataNodeBuilder) {
                fields.addAll(child.getFields());
            } else {
                fields.add(child.getField());
            }
        }
        return fields;
    }

    /**
     * Puts a child's value into the record; an object child without a field of its own adds its
     * fields to the record instead.
     */
    @SuppressWarnings("unchecked")
    protected static void put(Map<String, Object> record, XmlDataNodeBuilder child, Object value) {
        if (value == null) {
            return;
        }
        if (!child.getFieldMap().isField() && child instanceof XmlObjectDataNodeBuilder) {
            record.putAll((Map<String, Object>) value);
        } else {
            record.put(child.getFieldMap().getName(), value);
        }
    }
}
