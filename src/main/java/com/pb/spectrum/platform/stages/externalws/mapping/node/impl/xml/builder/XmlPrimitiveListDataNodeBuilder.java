package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert.Converter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads repeated simple elements into a list: those named like the list directly under the
 * parent, or, when wrapped, those named itemName inside the one element named like the list.
 * A list value has no place for attribute values, so no attribute builders are taken.
 */
public class XmlPrimitiveListDataNodeBuilder extends XmlDataNodeBuilder {

    private final MappingType type;
    private final Converter converter;
    private final String itemName;
    private final boolean wrapped;

    public XmlPrimitiveListDataNodeBuilder(String namespaceURI, String name, MappingType type, Converter converter,
            boolean qualified, String itemName, boolean wrapped, List<XmlDataNodeBuilder> attributes, FieldMap fieldMap) {
        super(namespaceURI, name, qualified, fieldMap);
        if (attributes != null && !attributes.isEmpty()) {
            throw new XmlDataNodeBuilderException("Attributes on a list of simple values are not supported: " + name);
        }
        this.type = type;
        this.converter = converter;
        this.itemName = itemName != null ? itemName : name;
        this.wrapped = wrapped;
    }

    @Override
    public Object build(Node parent) throws MapperException {
        if (wrapped) {
            return super.build(parent);
        }
        List<Element> elements = elements(parent, name);
        return elements.isEmpty() ? null : convert(elements);
    }

    /**
     * The items of a wrapper element.
     */
    @Override
    protected Object buildElement(Element element) throws MapperException {
        return convert(elements(element, itemName));
    }

    private List<Object> convert(List<Element> elements) {
        List<Object> values = new ArrayList<>();
        for (Element element : elements) {
            values.add(converter.convert(element.getTextContent()));
        }
        return values;
    }

    @Override
    public Field getField() {
        return getFieldMap().createField(type.toList().toFieldType());
    }
}
