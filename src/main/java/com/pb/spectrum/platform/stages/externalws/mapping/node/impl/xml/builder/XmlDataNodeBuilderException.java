package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;

/**
 * A schema shape the XML mapping does not support (any, abstract or recursive types).
 */
public class XmlDataNodeBuilderException extends MapperException {

    private static final long serialVersionUID = 1L;

    public XmlDataNodeBuilderException(String message) {
        super(message);
    }
}
