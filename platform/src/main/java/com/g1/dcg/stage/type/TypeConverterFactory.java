package com.g1.dcg.stage.type;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/** Gives converters between two classes. */
public interface TypeConverterFactory {
	TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException;

	/**
	 * @param action what the converter does on failure
	 * @param locale locale of formatted values
	 * @param defaultValue the value used by UseDefaultValue
	 * @param options conversion options such as type_converter.&lt;type&gt;.pattern
	 */
	TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action,
			Locale locale, String defaultValue, Map<String, Serializable> options) throws TypeConverterException;

	boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException;
}
