/*
 * Writes a single primitive value, either as a child element's text or, for an attribute builder,
 * as an attribute on the parent element. When attribute builders are present and the value is a
 * map, the text is read from the record entry under this field's name. Each attribute builder then
 * gets its value from the same record. rootValue and getFields switch to the record form under the
 * same condition. buildText lets an enclosing object builder put this value as the text of the
 * object's own element.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes one value as an element's text or, for an attribute builder, as an attribute of the
 * parent element; with attribute builders the value is a record of the text and the attributes.
 */
@SuppressWarnings("rawtypes")
public class XmlPrimitiveMapperBuilder extends XmlMapperBuilder {

    private final MappingType type;
    private final boolean attribute;
    private final String defaultValue;
    private final String fixedValue;
    private final List<MapperBuilder> attributes;

    public XmlPrimitiveMapperBuilder(String prefix, String namespaceURI, String name, MappingType type, boolean required,
            boolean qualified, boolean attribute, String defaultValue, String fixedValue, List<MapperBuilder> attributes,
            FieldMap fieldMap) {
        super(prefix, namespaceURI, name, required, qualified, fieldMap);
        this.type = type;
        this.attribute = attribute;
        this.defaultValue = defaultValue;
        this.fixedValue = fixedValue;
        this.attributes = attributes != null ? attributes : Collections.<MapperBuilder>emptyList();
    }

    public boolean isAttribute() {
        return attribute;
    }

    /**
     * Writes the value as the text of the given element itself.
     */
    void buildText(Element element, Object value) throws MapperException {
        // Called in place of build when this builder supplies the enclosing element's text. A null
        // result leaves the element without text.
        Object own = value(value);
        if (own != null) {
            element.setTextContent(toText(own));
        }
    }

    private Object value(Object value) {
        // A fixed value always applies, whatever the input, and checkRequired is never reached
        // when one is set.
        if (fixedValue != null) {
            return fixedValue;
        }
        // checkRequired is called only when neither the input nor a default supplies a value. The
        // default then fills in any null input.
        if (value == null && defaultValue == null) {
            checkRequired();
        }
        return value != null ? value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void build(Node parent, Object value) throws MapperException {
        // The record form applies only when attribute builders exist and the value really is a
        // map. If attribute builders exist but the value is a plain value, that value is used as
        // the text and each attribute builder gets null.
        Map<?, ?> record = !attributes.isEmpty() && value instanceof Map ? (Map<?, ?>) value : null;
        Object own = value(record != null ? record.get(getFieldMap().getName()) : value);
        if (own == null) {
            return;
        }
        // An attribute builder writes onto the parent itself, so the parent must be an Element.
        if (attribute) {
            setAttribute((Element) parent, toText(own));
            return;
        }
        // The text is set before the attribute builders run. All of them write onto this new
        // element.
        Element element = appendElement(parent, name);
        element.setTextContent(toText(own));
        for (MapperBuilder builder : attributes) {
            builder.build(element, record != null ? childValue(record, builder) : null);
        }
    }

    @Override
    protected Object rootValue(Map<String, Object> data) {
        // With attribute builders, the whole data map is passed as the record so that the
        // attribute values can be found.
        return attributes.isEmpty() ? super.rootValue(data) : data;
    }

    @Override
    public Field getField() {
        return getFieldMap().createField(type.toFieldType());
    }

    @Override
    public List<Field> getFields() {
        // In the record form, this builder's own field is followed by one field per attribute
        // builder, mirroring the keys that build reads.
        if (attributes.isEmpty()) {
            return super.getFields();
        }
        List<Field> fields = new ArrayList<>();
        fields.add(getField());
        fields.addAll(childFields(attributes));
        return fields;
    }
}
