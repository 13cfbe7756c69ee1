/*
 * Reads one primitive value from XML and passes it through the converter. The source is one of
 * three things: the enclosing element's own text (content mode), an attribute of the parent
 * element, or the text of the first matching child element. When attribute builders are present,
 * the element's value becomes a record holding the text under this field's name plus one entry per
 * attribute found. getFields lists the same keys in the same order.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert.Converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads one value: a child element's text, an attribute, or the parent element's own text; with
 * attribute builders the value is a record of the text and the attributes.
 */
public class XmlPrimitiveDataNodeBuilder extends XmlDataNodeBuilder {

    private final MappingType type;
    private final Converter converter;
    private final boolean attribute;
    private final List<XmlDataNodeBuilder> attributes;
    /**
     * When true, this builder stands for the parent element's own text and not for a child element
     * or an attribute.
     */
    private final boolean content;

    public XmlPrimitiveDataNodeBuilder(String namespaceURI, String name, MappingType type, Converter converter,
            boolean qualified, boolean attribute, List<XmlDataNodeBuilder> attributes, FieldMap fieldMap) {
        // The shorter constructor always reads a child element or an attribute, never the parent's
        // own text.
        this(namespaceURI, name, type, converter, qualified, attribute, attributes, fieldMap, false);
    }

    public XmlPrimitiveDataNodeBuilder(String namespaceURI, String name, MappingType type, Converter converter,
            boolean qualified, boolean attribute, List<XmlDataNodeBuilder> attributes, FieldMap fieldMap,
            boolean content) {
        super(namespaceURI, name, qualified, fieldMap);
        this.type = type;
        this.converter = converter;
        this.attribute = attribute;
        this.attributes = attributes != null ? attributes : Collections.<XmlDataNodeBuilder>emptyList();
        this.content = content;
    }

    @Override
    public Object build(Node parent) throws MapperException {
        if (content) {
            // In content mode the parent's entire text content is converted, without any name
            // matching.
            return converter.convert(parent.getTextContent());
        }
        if (attribute) {
            // A namespace is used for the attribute lookup only for a qualified attribute with a
            // non-empty namespace. Otherwise the lookup uses no namespace. A missing attribute
            // gives null, so put leaves the field out.
            boolean namespaced = qualified && namespaceURI != null && !namespaceURI.isEmpty();
            Attr attr = ((Element) parent).getAttributeNodeNS(namespaced ? namespaceURI : null, name);
            return attr != null ? converter.convert(attr.getValue()) : null;
        }
        return super.build(parent);
    }

    @Override
    protected Object buildElement(Element element) throws MapperException {
        // The converted text is returned as-is when there are no attribute builders.
        Object value = converter.convert(element.getTextContent());
        if (attributes.isEmpty()) {
            return value;
        }
        Map<String, Object> record = new LinkedHashMap<>();
        // put skips null values, so the text entry and any missing attributes are simply absent
        // from the record and are not stored as nulls.
        put(record, this, value);
        for (XmlDataNodeBuilder builder : attributes) {
            put(record, builder, builder.build(element));
        }
        return record;
    }

    @Override
    public Field getField() {
        return getFieldMap().createField(type.toFieldType());
    }

    @Override
    public List<Field> getFields() {
        // In record form the field list is this builder's own field followed by one per attribute
        // builder, in the order that buildElement fills them.
        if (attributes.isEmpty()) {
            return super.getFields();
        }
        List<Field> fields = new ArrayList<>();
        fields.add(getField());
        fields.addAll(childFields(attributes));
        return fields;
    }
}
