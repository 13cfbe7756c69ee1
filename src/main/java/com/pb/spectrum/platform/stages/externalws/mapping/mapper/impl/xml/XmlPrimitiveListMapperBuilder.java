/*
 * Writes a list of plain values as repeated elements, one per value, each holding the value's
 * text. Unwrapped items are named by name and each carries the attribute builders' output. Wrapped
 * items sit inside one element named by name and are themselves named itemName; the attributes
 * then go on that wrapper once. A fixed value replaces every item, and a default value fills in
 * null items.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a list of values as repeated elements, directly under the parent or, when wrapped,
 * inside one element named like the list (each item named itemName).
 */
@SuppressWarnings("rawtypes")
public class XmlPrimitiveListMapperBuilder extends XmlMapperBuilder {

    private final MappingType type;
    private final boolean wrapped;
    private final String itemName;
    private final String defaultValue;
    private final String fixedValue;
    private final List<MapperBuilder> attributes;

    public XmlPrimitiveListMapperBuilder(String prefix, String namespaceURI, String name, MappingType type, boolean required,
            boolean qualified, boolean wrapped, String itemName, String defaultValue, String fixedValue,
            List<MapperBuilder> attributes, FieldMap fieldMap) {
        super(prefix, namespaceURI, name, required, qualified, fieldMap);
        this.type = type;
        this.wrapped = wrapped;
        // Without an item name, the items reuse the list's name.
        this.itemName = itemName != null ? itemName : name;
        this.defaultValue = defaultValue;
        this.fixedValue = fixedValue;
        this.attributes = attributes != null ? attributes : Collections.<MapperBuilder>emptyList();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void build(Node parent, Object value) throws MapperException {
        List<?> values = toList(value);
        // An empty list writes nothing, not even a wrapper, whether or not the list is required.
        if (values.isEmpty()) {
            checkRequired();
            return;
        }
        Node target = parent;
        if (wrapped) {
            target = appendElement(parent, name);
            buildAttributes(target);
        }
        for (Object item : values) {
            // A fixed value wins over everything, and a default only replaces null items. For
            // example, [a, null, b] with default x gives a, x, b. With no default it gives a, b,
            // because the null is skipped.
            Object own = fixedValue != null ? fixedValue : item != null ? item : defaultValue;
            if (own == null) {
                continue;
            }
            Element element = appendElement(target, wrapped ? itemName : name);
            element.setTextContent(toText(own));
            // In unwrapped form each item element is the one that carries the attributes, so they
            // repeat once per item.
            if (!wrapped) {
                buildAttributes(element);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void buildAttributes(Node element) {
        for (MapperBuilder builder : attributes) {
            builder.build(element, null);
        }
    }

    @Override
    public Field getField() {
        // The field is a list of this builder's primitive type.
        return getFieldMap().createField(type.toList().toFieldType());
    }
}
