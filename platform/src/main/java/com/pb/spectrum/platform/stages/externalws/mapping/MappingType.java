package com.pb.spectrum.platform.stages.externalws.mapping;

import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.FieldType;
import com.g1.dcg.stage.metadata.ListFieldType;

/**
 * The record type a mapped value takes. Each scalar type has a list form; None stands for
 * content of no declared type, carried as text.
 */
public enum MappingType {
    None("string", false),
    String("string", false),
    Boolean("boolean", false),
    Integer("integer", false),
    Long("long", false),
    Float("float", false),
    Double("double", false),
    BigDecimal("bigdecimal", false),
    StringList("string", true),
    BooleanList("boolean", true),
    IntegerList("integer", true),
    LongList("long", true),
    FloatList("float", true),
    DoubleList("double", true),
    BigDecimalList("bigdecimal", true);

    private final java.lang.String typeName;
    private final boolean list;

    MappingType(java.lang.String typeName, boolean list) {
        this.typeName = typeName;
        this.list = list;
    }

    /**
     * The list form of a scalar type (None lists as StringList); a list type returns itself.
     */
    public MappingType toList() {
        if (list) {
            return this;
        }
        return this == None ? StringList : valueOf(name() + "List");
    }

    /**
     * The scalar type of a list's items; a scalar type returns itself.
     */
    public MappingType getItemType() {
        return list ? valueOf(name().substring(0, name().length() - 4)) : this;
    }

    /**
     * The stage field type: the platform type name, wrapped in a list type for list forms.
     */
    public FieldType toFieldType() {
        ConcreteFieldType itemType = new ConcreteFieldType(typeName);
        if (!list) {
            return itemType;
        }
        ListFieldType listType = new ListFieldType();
        listType.setFieldType(itemType);
        return listType;
    }
}
