/*
 * Writes a list of records into a DOM tree, one pass of the item builders per record, either
 * straight under the parent or inside one wrapper element. The values go through toList, and each
 * record is handed unchanged to every item builder in turn. The item builders then pick what they
 * need from it. getField describes the result as a list whose item type comes from the first item
 * builder.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.FieldType;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Writes a list of records through the item builder: directly under the parent, or, when
 * wrapped, inside one element named like the list. The wrapper's attribute builders have no
 * record values, so they write their fixed or default values.
 */
@SuppressWarnings("rawtypes")
public class XmlObjectListMapperBuilder extends XmlMapperBuilder {

    /**
     * When true, the records go into a single element named by name, and the attribute builders
     * write onto that element. When false, the attribute builders are not used.
     */
    private final boolean wrapped;
    private final List<MapperBuilder> items;
    private final List<MapperBuilder> attributes;

    public XmlObjectListMapperBuilder(String prefix, String namespaceURI, String name, boolean required, boolean qualified,
            boolean wrapped, List<MapperBuilder> items, List<MapperBuilder> attributes, FieldMap fieldMap) {
        super(prefix, namespaceURI, name, required, qualified, fieldMap);
        this.wrapped = wrapped;
        this.items = items;
        this.attributes = attributes != null ? attributes : Collections.<MapperBuilder>emptyList();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void build(Node parent, Object value) throws MapperException {
        List<?> values = toList(value);
        // An empty list writes nothing unless the list is both wrapped and required. In that case
        // an empty wrapper still gets written, with its attributes. For example, wrapped=true and
        // required=true with no records gives one childless wrapper element.
        if (values.isEmpty() && (!wrapped || !required)) {
            checkRequired();
            return;
        }
        Node target = parent;
        if (wrapped) {
            target = appendElement(parent, name);
            for (MapperBuilder builder : attributes) {
                builder.build(target, null);
            }
        }
        // Records come first and item builders second. With two records and builders A and B, the
        // output order is A(r1), B(r1), A(r2), B(r2).
        for (Object item : values) {
            for (MapperBuilder builder : items) {
                builder.build(target, item);
            }
        }
    }

    @Override
    public Field getField() {
        // Expects at least one item builder, because the list's field type is taken from the first
        // one only.
        MapperBuilder item = items.get(0);
        FieldType itemType = item.getField().getType();
        ListFieldType type = new ListFieldType();
        type.setFieldType(itemType);
        return getFieldMap().createField(type);
    }
}
