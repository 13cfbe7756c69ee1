/*
 * Shared base of the builders that turn record values into XML nodes, and the Mapper that starts
 * them. map makes a new namespace-aware document and hands it, with the root's value, to the
 * subclass's build. The helpers here create elements and attributes, declaring prefixes where
 * needed, and read child fields and values from a record. A namespace is applied only when the
 * node is qualified and its namespace URI is non-empty.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Common part of the XML mapper builders; the root builder is itself the Mapper that writes a
 * record into a new document.
 */
public abstract class XmlMapperBuilder extends MapperBuilder<Node> implements Mapper<DOMSource> {

    protected final String prefix;
    protected final String namespaceURI;
    protected final String name;
    protected final boolean required;
    protected final boolean qualified;

    protected XmlMapperBuilder(String prefix, String namespaceURI, String name, boolean required, boolean qualified,
            FieldMap fieldMap) {
        super(fieldMap);
        this.prefix = prefix;
        this.namespaceURI = namespaceURI;
        this.name = name;
        this.required = required;
        this.qualified = qualified;
    }

    public String getName() {
        return name;
    }

    @Override
    public DOMSource map(Map<String, Object> data) throws MapperException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new MapperException("Cannot create an XML document", e);
        }
        build(document, rootValue(data));
        return new DOMSource(document);
    }

    /**
     * The value the root reads from the record: its field (objects read the record itself).
     */
    protected Object rootValue(Map<String, Object> data) {
        // The record key is the field map's name; a missing key gives null.
        return data.get(getFieldMap().getName());
    }

    @Override
    public List<Field> getFields() {
        return Collections.singletonList(getField());
    }

    protected void checkRequired() {
        // Throws only for a required node; for an optional one it returns without effect.
        if (required) {
            throw new MapperException("Required field is not provided: " + getFieldMap().getName());
        }
    }

    protected Element appendElement(Node parent, String localName) {
        // A Document has no owner document, so when the parent is the document itself it creates
        // the new element.
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        String ns = qualifiedNamespace();
        if (ns == null) {
            return (Element) parent.appendChild(document.createElementNS(null, localName));
        }
        String elementPrefix = prefixFor(parent, ns);
        Element element = document.createElementNS(ns, elementPrefix + ":" + localName);
        // The prefix is declared on the new element only when the parent does not already bind it
        // to ns, so nested elements of one namespace share a single declaration.
        if (!ns.equals(parent.lookupNamespaceURI(elementPrefix))) {
            element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + elementPrefix, ns);
        }
        return (Element) parent.appendChild(element);
    }

    protected void setAttribute(Element element, String text) {
        String ns = qualifiedNamespace();
        if (ns == null) {
            element.setAttributeNS(null, name, text);
            return;
        }
        String attributePrefix = prefixFor(element, ns);
        // The declaration goes on the element itself, so the attribute's prefix resolves even when
        // nothing above binds it.
        if (!ns.equals(element.lookupNamespaceURI(attributePrefix))) {
            element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + attributePrefix, ns);
        }
        element.setAttributeNS(ns, attributePrefix + ":" + name, text);
    }

    private String qualifiedNamespace() {
        // An empty namespace URI counts as none, just as an unqualified node does.
        return qualified && namespaceURI != null && !namespaceURI.isEmpty() ? namespaceURI : null;
    }

    private String prefixFor(Node parent, String ns) {
        // A configured prefix is used as is. Otherwise a prefix already in scope for ns is reused,
        // and failing that the first unbound name of ns1, ns2 and so on is chosen, e.g. ns2 when
        // ns1 is bound to another namespace.
        if (prefix != null) {
            return prefix;
        }
        String declared = parent.lookupPrefix(ns);
        if (declared != null) {
            return declared;
        }
        int i = 1;
        while (parent.lookupNamespaceURI("ns" + i) != null) {
            i++;
        }
        return "ns" + i;
    }

    protected static String toText(Object value) {
        // A BigDecimal is written without an exponent, e.g. 1E+3 as 1000; null becomes the text
        // "null" through String.valueOf.
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    /**
     * A list value as its items: null gives none, a single value one.
     */
    protected static List<?> toList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        // A collection is copied into a new list, so later changes to it do not reach the items; a
        // single String "x" gives [x].
        return value instanceof Collection ? new ArrayList<Object>((Collection<?>) value) : Collections.singletonList(value);
    }

    /**
     * The fields of child nodes; an object child without a field of its own adds its children's.
     */
    @SuppressWarnings("rawtypes")
    protected static List<Field> childFields(List<MapperBuilder> children) {
        List<Field> fields = new ArrayList<>();
        for (MapperBuilder child : children) {
            // An object child with no field of its own is flattened: its fields stand in its place
            // at this level.
            if (!child.getFieldMap().isField() && child instanceof XmlObjectMapperBuilder) {
                fields.addAll(((XmlObjectMapperBuilder) child).getFields());
            } else {
                fields.add(child.getField());
            }
        }
        return fields;
    }

    /**
     * The value a child reads from a record; an object child without a field of its own reads
     * the record itself.
     */
    @SuppressWarnings("rawtypes")
    protected static Object childValue(Map<?, ?> record, MapperBuilder child) {
        if (!child.getFieldMap().isField() && child instanceof XmlObjectMapperBuilder) {
            // Such a child reads its own fields from the same record as its parent.
            return record;
        }
        return record.get(child.getFieldMap().getName());
    }
}
