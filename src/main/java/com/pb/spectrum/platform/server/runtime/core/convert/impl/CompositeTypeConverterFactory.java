/*
 * Chains type converter factories. It asks each registered factory in registration order and
 * delegates to the first whose canConvert accepts the class pair, so an earlier registration wins
 * when several factories cover the same pair. The list is copied on each register and unregister,
 * so lookups on other threads iterate a consistent snapshot.
 */
package com.pb.spectrum.platform.server.runtime.core.convert.impl;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Composite type converter factory implementation
 */
public class CompositeTypeConverterFactory implements TypeConverterFactory {

    /**
     * Iteration order equals registration order. The same factory may be added twice, and
     * unregister removes one occurrence per call.
     */
    private Collection<TypeConverterFactory> typeConverterFactories = new CopyOnWriteArrayList<>();

    /**
     * Register a type converter factory
     * 
     * @param typeConverterFactory
     *            the type converter factory to register
     */
    public void register(TypeConverterFactory typeConverterFactory) {
        typeConverterFactories.add(typeConverterFactory);
    }

    /**
     * Unregister a type converter factory
     * 
     * @param typeConverterFactory
     *            the type converter factory to unregister
     */
    public void unregister(TypeConverterFactory typeConverterFactory) {
        typeConverterFactories.remove(typeConverterFactory);
    }

    /**
     * Creates a converter that fails the dataflow on conversion errors.
     */
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException {
        // Defaults to failing the dataflow, with no locale, default value or options.
        return create(fromTypeClass, toTypeClass, FailedTransformationAction.FailDataflow, null, null, null);
    }

    /**
     * @see TypeConverterFactory#create(java.lang.Class, java.lang.Class, com.g1.dcg.stage.type.FailedTransformationAction, java.util.Locale, java.lang.String, java.util.Map)
     */
    @Override
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action,
                                Locale locale, String defaultValue, Map<String, Serializable> options) throws TypeConverterException {

        // Example: if factories A and B both accept String to Integer and A was registered first,
        // A's converter is returned and B is never asked.
        for (TypeConverterFactory typeConverterFactory : typeConverterFactories) {
            if (typeConverterFactory.canConvert(fromTypeClass, toTypeClass)) {
                return typeConverterFactory.create(fromTypeClass, toTypeClass, action, locale, defaultValue, options);
            }
        }

        // Also reached when no factory is registered; the message names only the target type.
        throw new TypeConverterException("Unable to find type converter for 'to type': " + toTypeClass.getName());
    }

    /**
     * @see com.g1.dcg.stage.type.TypeConverterFactory#canConvert(Class, Class)
     */
    @Override
    public boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException {

        // no defensive checks required since the check is made before this method
        // is called (no NPEs will occur)
        for (TypeConverterFactory typeConverterFactory : typeConverterFactories) {
            if (typeConverterFactory.canConvert(fromClass, toClass)) {
                return true;
            }
        }

        // An empty list yields false for every pair.
        return false;
    }
}
