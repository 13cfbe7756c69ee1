package com.pb.spectrum.platform.server.runtime.api.type;

import com.g1.dcg.stage.type.TypeConverterException;

/**
 * Resolves data type names and classes.
 */
public interface TypeRuntimeProvider {

    Class getTypeClass(String typeName) throws TypeConverterException;

    String getTypeName(Class typeClass) throws TypeConverterException;

    /** The default format pattern of the type, or null. */
    String getDefaultPattern(String typeName);
}
