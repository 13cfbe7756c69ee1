package com.g1.dcg.stage.type;

/** Maps type names to classes and back. */
public interface TypeManager {
	Class getTypeClass(String typeName) throws TypeConverterException;

	String getTypeName(Class typeClass) throws TypeConverterException;

	String getDefaultPattern(String typeName) throws TypeConverterException;
}
