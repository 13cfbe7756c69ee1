/*
 * Converter for identical source and target types. convert returns the same value unchanged, and
 * clone returns this instance, so one stateless converter can be shared by every caller.
 */
package com.pb.spectrum.platform.server.runtime.core.convert.impl;

import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;

import java.io.Serializable;

/**
 * Pass through type converter implementation
 */
public class PassthroughTypeConverter implements TypeConverter {

    @Override
    public Serializable convert(Serializable value) throws TypeConverterException {
        return value;
    }

    @Override
    public PassthroughTypeConverter clone() {
        return this;
    }
}
