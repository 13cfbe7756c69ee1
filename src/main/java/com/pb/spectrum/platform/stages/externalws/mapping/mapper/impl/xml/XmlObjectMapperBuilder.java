/*
 * Writes one record (a map) as an element whose attributes and child nodes come from the child
 * builders. Each child builder gets its value from the record through childValue. The constructor
 * looks for one special arrangement: a leading primitive builder with the object's own name,
 * followed only by attribute builders. In that case the leading builder writes the element's own
 * text and not a nested element. getFields lists the record's fields in the same order that build
 * visits the builders.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.SchemaFieldType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a record (a map) as an element whose children and attributes come from the child
 * builders; a first child of the object's own name followed only by attributes is its text.
 */
@SuppressWarnings("rawtypes")
public class XmlObjectMapperBuilder extends XmlMapperBuilder {

    private final List<MapperBuilder> children;
    private final List<MapperBuilder> attributes;
    /**
     * The child builder that writes this element's text, or null when the children do not fit that
     * pattern.
     */
    private final XmlPrimitiveMapperBuilder content;

    public XmlObjectMapperBuilder(String prefix, String namespaceURI, String name, boolean required, boolean qualified,
            List<MapperBuilder> children, List<MapperBuilder> attributes, FieldMap fieldMap) {
        super(prefix, namespaceURI, name, required, qualified, fieldMap);
        this.children = children != null ? children : Collections.<MapperBuilder>emptyList();
        this.attributes = attributes != null ? attributes : Collections.<MapperBuilder>emptyList();
        // This must run after the super call, because findContent compares against name, which the
        // superclass sets.
        this.content = findContent(this.children);
    }

    /**
     * The content arrangement holds only if the first child is a non-attribute primitive builder
     * named exactly like this object, and every later child is a primitive attribute builder. For
     * example, an object "price" with children [price element, currency attribute] writes <price
     * currency="USD">12.5</price>. Adding any element child after the first turns the content off.
     */
    private XmlPrimitiveMapperBuilder findContent(List<MapperBuilder> children) {
        if (children.isEmpty() || !(children.get(0) instanceof XmlPrimitiveMapperBuilder)) {
            return null;
        }
        XmlPrimitiveMapperBuilder first = (XmlPrimitiveMapperBuilder) children.get(0);
        if (first.isAttribute() || !name.equals(first.getName())) {
            return null;
        }
        for (MapperBuilder child : children.subList(1, children.size())) {
            if (!(child instanceof XmlPrimitiveMapperBuilder) || !((XmlPrimitiveMapperBuilder) child).isAttribute()) {
                return null;
            }
        }
        return first;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void build(Node parent, Object value) throws MapperException {
        // A null record writes no element at all. Required-ness is left to checkRequired.
        if (value == null) {
            checkRequired();
            return;
        }
        if (!(value instanceof Map)) {
            throw new MapperException("Field " + getFieldMap().getName() + " must hold a record, not " + value.getClass().getName());
        }
        Map<?, ?> record = (Map<?, ?>) value;
        Element element = appendElement(parent, name);
        // Attribute builders run first, so the attributes are on the element before any children
        // are appended.
        for (MapperBuilder builder : attributes) {
            builder.build(element, childValue(record, builder));
        }
        for (MapperBuilder builder : children) {
            // This is an identity check: only the one builder chosen by findContent writes text
            // into this element. Every other child appends its own node.
            if (builder == content) {
                content.buildText(element, childValue(record, builder));
            } else {
                builder.build(element, childValue(record, builder));
            }
        }
    }

    @Override
    protected Object rootValue(Map<String, Object> data) {
        return data;
    }

    @Override
    public Field getField() {
        SchemaFieldType type = new SchemaFieldType();
        type.setName(name);
        type.setFields(new ArrayList<>(getFields()));
        return getFieldMap().createField(type);
    }

    /**
     * The fields of the record this object reads.
     */
    @Override
    public List<Field> getFields() {
        // Attribute fields come before child fields, matching the order used in build.
        List<Field> fields = childFields(attributes);
        fields.addAll(childFields(children));
        return fields;
    }
}
