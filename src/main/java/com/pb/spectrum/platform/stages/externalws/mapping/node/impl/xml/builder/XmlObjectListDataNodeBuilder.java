package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads repeated elements into a list of records through the item builder: the items directly
 * under the parent, or, when wrapped, those inside the one element named like the list.
 */
public class XmlObjectListDataNodeBuilder extends XmlDataNodeBuilder {

    private final List<XmlDataNodeBuilder> items;
    private final boolean wrapped;

    public XmlObjectListDataNodeBuilder(String namespaceURI, String name, boolean qualified, List<XmlDataNodeBuilder> items,
            boolean wrapped, FieldMap fieldMap) {
        super(namespaceURI, name, qualified, fieldMap);
        this.items = items;
        this.wrapped = wrapped;
    }

    @Override
    public Object build(Node parent) throws MapperException {
        if (wrapped) {
            return super.build(parent);
        }
        List<Object> values = collect(parent);
        return values.isEmpty() ? null : values;
    }

    /**
     * The items of a wrapper element.
     */
    @Override
    protected Object buildElement(Element element) throws MapperException {
        return collect(element);
    }

    private List<Object> collect(Node parent) {
        List<Object> values = new ArrayList<>();
        for (XmlDataNodeBuilder item : items) {
            values.addAll(item.buildEach(parent));
        }
        return values;
    }

    @Override
    public Field getField() {
        ListFieldType type = new ListFieldType();
        type.setFieldType(items.get(0).getField().getType());
        return getFieldMap().createField(type);
    }
}
