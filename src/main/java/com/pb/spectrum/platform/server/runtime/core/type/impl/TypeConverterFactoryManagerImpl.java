/*
 * Implements the TypeConverterFactory interface by handing every call unchanged to a
 * ConversionRuntimeManager, which holds the configured conversions. The manager must be set before
 * any create or canConvert call, since no other converter source is used.
 */
package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of the conversion provider to access the conversions that have been
 * configured.
 * 
 */
public class TypeConverterFactoryManagerImpl implements TypeConverterFactory {

    private ConversionRuntimeManager conversionRuntimeManager;

    /**
     * Sets the conversion runtime manager.
     * 
     * @param runtimeManager
     *            Runtime manager.
     */
    public void setConversionRuntimeManager(ConversionRuntimeManager runtimeManager) {
        this.conversionRuntimeManager = runtimeManager;
    }

    /**
     * Shorthand with no failure action, locale, default value or options; all four are passed on
     * as null, and the manager decides what that means.
     */
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) 
            throws TypeConverterException {
        return create(fromTypeClass, toTypeClass, null, null, null, null);
    }

    @Override
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass,
            FailedTransformationAction action, Locale locale, String defaultValue, Map<String, Serializable> options)
            throws TypeConverterException {
        // The result and any TypeConverterException come straight from the manager.
        return conversionRuntimeManager.create(fromTypeClass,
                toTypeClass, action, locale, defaultValue, options);
    }

    @Override
    public boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException {
        // The manager alone answers whether a from and to class pair has a conversion.
        return conversionRuntimeManager.canConvert(fromClass, toClass);
    }

}
