package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.SchemaFieldType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads an element into a record (a map), each child builder filling its field from the
 * element's children and attributes. Fields without a value are left out.
 */
public class XmlObjectDataNodeBuilder extends XmlDataNodeBuilder {

    private final List<XmlDataNodeBuilder> children;

    public XmlObjectDataNodeBuilder(String namespaceURI, String name, boolean qualified, List<XmlDataNodeBuilder> children,
            FieldMap fieldMap) {
        super(namespaceURI, name, qualified, fieldMap);
        this.children = children;
    }

    @Override
    protected Object buildElement(Element element) throws MapperException {
        Map<String, Object> record = new LinkedHashMap<>();
        for (XmlDataNodeBuilder child : children) {
            put(record, child, child.build(element));
        }
        return record;
    }

    @Override
    public Field getField() {
        SchemaFieldType type = new SchemaFieldType();
        type.setName(name);
        type.setFields(new ArrayList<>(getFields()));
        return getFieldMap().createField(type);
    }

    /**
     * The fields of the record this object yields.
     */
    @Override
    public List<Field> getFields() {
        return childFields(children);
    }
}
