/*
 * Turns the text of an XML node into a Java value according to the item type of the node's mapping
 * type. Booleans, integers, longs, floats, doubles and decimals are parsed; every other item type
 * passes the text through. Both public lookups resolve a MappingType through MappingTypes and then
 * share one private switch.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert;

import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.MappingTypes;

import java.math.BigDecimal;
import java.util.function.Function;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Picks the converter for a schema type from the built-in type it derives from.
 */
public class ConverterFactory {

    public Converter get(XmlSchemaType schemaType) {
        return get(MappingTypes.get(schemaType));
    }

    /**
     * For a type known only by name: built-in XML Schema names map to their type, any other name
     * to text.
     */
    public Converter getByName(QName typeName) {
        return get(MappingTypes.get(typeName));
    }

    private Converter get(MappingType type) {
        switch (type.getItemType()) {
            case Boolean:
                // Matching is exact and case-sensitive, so "TRUE" or "yes" fails and is reported
                // through parse.
                return text -> parse(text, type, ConverterFactory::toBoolean);
            case Integer:
                return text -> parse(text, type, java.lang.Integer::valueOf);
            case Long:
                return text -> parse(text, type, java.lang.Long::valueOf);
            case Float:
                return text -> parse(text, type, java.lang.Float::valueOf);
            case Double:
                return text -> parse(text, type, java.lang.Double::valueOf);
            case BigDecimal:
                return text -> parse(text, type, BigDecimal::new);
            default:
                // The text is returned as is, with null and surrounding whitespace kept, unlike
                // the parsed types.
                return text -> text;
        }
    }

    private static Object parse(String text, MappingType type, Function<String, Object> parser) {
        // Blank or whitespace-only text gives null instead of a failure.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // The text is trimmed first, so " 42 " converts to Integer 42.
            return parser.apply(text.trim());
        } catch (IllegalArgumentException e) {
            throw new MapperException("Cannot convert '" + text + "' to " + type.getItemType(), e);
        }
    }

    /**
     * The lexical forms of xs:boolean: true, false, 1 and 0.
     */
    private static Object toBoolean(String text) {
        if ("true".equals(text) || "1".equals(text)) {
            return java.lang.Boolean.TRUE;
        }
        if ("false".equals(text) || "0".equals(text)) {
            return java.lang.Boolean.FALSE;
        }
        throw new IllegalArgumentException(text);
    }
}
