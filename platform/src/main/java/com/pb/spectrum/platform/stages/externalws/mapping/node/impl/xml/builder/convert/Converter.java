package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;

/**
 * Turns the text of an XML element or attribute into its record value.
 */
public interface Converter {

    /**
     * @return the value, or null for null text (and for blank text of a non-text type)
     */
    Object convert(String text) throws MapperException;
}
