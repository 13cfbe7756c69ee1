/*
 * Collects URL providers once, in the constructor, and exposes them through getURLProviders. The
 * constructor adds the settings object itself if it is a provider. It then reads every bean
 * property through its getter and passes each value to add. add accepts a single provider, or the
 * providers inside a collection or object array.
 */
package com.g1.dcg.stage;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the URL providers in a stage's settings: the settings object itself when it is one,
 * and every readable property whose value is a URLProvider or a collection or array of them.
 */
public class URLProviderSettingsParser {

    private final List<URLProvider> providers = new ArrayList<URLProvider>();

    public URLProviderSettingsParser(Settings settings) {
        // Null settings leave the list empty instead of failing.
        if (settings == null) {
            return;
        }
        if (settings instanceof URLProvider) {
            providers.add((URLProvider) settings);
        }
        try {
            // Stopping the introspection at Object leaves out getClass, so only the settings' own
            // properties are read.
            BeanInfo info = Introspector.getBeanInfo(settings.getClass(), Object.class);
            for (PropertyDescriptor property : info.getPropertyDescriptors()) {
                Method getter = property.getReadMethod();
                // Getters run on the live settings object, so a getter that throws ends
                // construction with an IllegalStateException wrapping the error.
                if (getter != null && getter.getParameterCount() == 0) {
                    add(getter.invoke(settings));
                }
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the settings of " + settings.getClass().getName(), e);
        }
    }

    private void add(Object value) {
        // contains uses equals, so a provider reached through two properties is listed once.
        if (value instanceof URLProvider && !providers.contains(value)) {
            providers.add((URLProvider) value);
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof URLProvider && !providers.contains(item)) {
                    providers.add((URLProvider) item);
                }
            }
        } else if (value != null && value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = Array.get(value, i);
                if (item instanceof URLProvider && !providers.contains(item)) {
                    providers.add((URLProvider) item);
                }
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<URLProvider> getURLProviders() {
        return providers;
    }
}
