/*
 * Decides which record type a schema type, an attribute or a type name maps to. A type is walked
 * up its chain of base types until it reaches a built-in XML Schema type, whose local name is then
 * looked up in a fixed table. A name outside the table, or outside the XML Schema namespace, maps
 * to String. A base type that is named but not found in the schema set is resolved by its name
 * alone.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Maps schema types to record types by the built-in XML Schema type they derive from. Types
 * without a numeric or boolean base (dates, lists, unions and the like) are carried as text.
 */
public final class MappingTypes {

    private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    /**
     * unsignedInt maps to Long and unsignedLong to BigDecimal, since their ranges exceed int and
     * long respectively, while unsignedShort still fits an int.
     */
    private static final Map<String, MappingType> BUILT_INS = new HashMap<>();

    static {
        BUILT_INS.put("anyType", MappingType.None);
        BUILT_INS.put("boolean", MappingType.Boolean);
        for (String name : new String[] {"int", "short", "byte", "unsignedShort", "unsignedByte"}) {
            BUILT_INS.put(name, MappingType.Integer);
        }
        BUILT_INS.put("long", MappingType.Long);
        BUILT_INS.put("unsignedInt", MappingType.Long);
        for (String name : new String[] {"decimal", "integer", "nonNegativeInteger", "positiveInteger",
                "nonPositiveInteger", "negativeInteger", "unsignedLong"}) {
            BUILT_INS.put(name, MappingType.BigDecimal);
        }
        BUILT_INS.put("float", MappingType.Float);
        BUILT_INS.put("double", MappingType.Double);
    }

    private MappingTypes() {
    }

    /**
     * A simple type maps through its restriction bases, a complex type with simple content
     * through its content's base; a complex type without simple content maps to None.
     */
    public static MappingType get(XmlSchemaType type) {
        XmlSchemaType current = type;
        // Each pass climbs one base. For example, a type restricting a named type that restricts
        // xs:int ends at xs:int and gives Integer, either on reaching that type itself or by name
        // when it is not in the schema set.
        while (current != null) {
            QName name = current.getQName();
            if (name != null && XSD_NAMESPACE.equals(name.getNamespaceURI())) {
                return get(name);
            }
            QName baseName;
            XmlSchemaType base = null;
            if (current instanceof XmlSchemaSimpleType) {
                if (!(((XmlSchemaSimpleType) current).getContent() instanceof XmlSchemaSimpleTypeRestriction)) {
                    // list and union types
                    return MappingType.String;
                }
                XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) ((XmlSchemaSimpleType) current).getContent();
                base = restriction.getBaseType();
                baseName = restriction.getBaseTypeName();
            } else {
                XmlSchemaComplexType complexType = (XmlSchemaComplexType) current;
                XmlSchemaContent content = complexType.getContentModel() != null ? complexType.getContentModel().getContent() : null;
                if (content instanceof XmlSchemaSimpleContentExtension) {
                    baseName = ((XmlSchemaSimpleContentExtension) content).getBaseTypeName();
                } else if (content instanceof XmlSchemaSimpleContentRestriction) {
                    baseName = ((XmlSchemaSimpleContentRestriction) content).getBaseTypeName();
                } else {
                    return MappingType.None;
                }
            }
            // An inline base type is followed directly. A named one is looked up in the schema
            // set, and when it is absent only its name decides, so an unknown base outside XML
            // Schema yields String.
            if (base == null && baseName != null) {
                base = lookup(current.getParent(), baseName);
                if (base == null) {
                    return get(baseName);
                }
            }
            current = base;
        }
        // Reached when type is null, or when a restriction gives neither an inline base nor a base
        // name.
        return MappingType.String;
    }

    /**
     * An attribute maps through its inline or named type; an untyped attribute is text.
     */
    public static MappingType get(XmlSchemaAttribute attribute) {
        // A reference attribute is judged by the attribute it refers to.
        XmlSchemaAttribute attr = attribute.isRef() ? attribute.getRef().getTarget() : attribute;
        if (attr.getSchemaType() != null) {
            return get(attr.getSchemaType());
        }
        QName typeName = attr.getSchemaTypeName();
        if (typeName == null) {
            return MappingType.String;
        }
        XmlSchemaType type = lookup(attr.getParent(), typeName);
        return type != null ? get(type) : get(typeName);
    }

    /**
     * The list form of the type's mapping.
     */
    public static MappingType getList(XmlSchemaType type) {
        return get(type).toList();
    }

    /**
     * By name alone: built-in names map to their type, any other name to text.
     */
    public static MappingType get(QName typeName) {
        // xs:anyType is in the table as None, so it does not become text. An XML Schema name
        // missing from the table, such as xs:date, becomes String.
        MappingType type = typeName != null && XSD_NAMESPACE.equals(typeName.getNamespaceURI())
                ? BUILT_INS.get(typeName.getLocalPart()) : null;
        return type != null ? type : MappingType.String;
    }

    private static XmlSchemaType lookup(XmlSchema schema, QName typeName) {
        if (schema == null) {
            return null;
        }
        // When the schema belongs to a collection, the search covers every schema loaded into that
        // collection. A schema without a collection searches only its own types.
        return schema.getParent() != null ? schema.getParent().getTypeByQName(typeName) : schema.getTypeByName(typeName);
    }
}
