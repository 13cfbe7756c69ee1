/*
 * Stores settings in a HashMap from application to a TreeMap from key to value, so keys come back
 * sorted while applications have no order. Every method locks this object, and readers get new
 * Setting objects built from the stored strings. An application's inner map is created by its
 * first set and dropped when remove empties it.
 */
package com.pb.spectrum.platform.server.config.core.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The client applications' settings, kept in memory by application and then by key. Readers get
 * copies, in key order.
 */
public class SettingConfigurationManagerImpl implements SettingConfigurationManager {

    private final Map<String, Map<String, String>> settings = new HashMap<String, Map<String, String>>();

    public synchronized List<Setting> get(String application) {
        List<Setting> list = new ArrayList<Setting>();
        Map<String, String> values = settings.get(application);
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                list.add(setting(entry.getKey(), entry.getValue()));
            }
        }
        return list;
    }

    public synchronized Setting get(String application, String key) {
        Map<String, String> values = settings.get(application);
        // containsKey is checked so that a key stored with a null value still returns a Setting
        // whose value is null, rather than null.
        return values != null && values.containsKey(key) ? setting(key, values.get(key)) : null;
    }

    public synchronized void set(String application, Setting setting) {
        // The key must be non-empty; the application name is not checked, and a null value is
        // stored as null.
        if (setting == null || setting.getKey() == null || setting.getKey().isEmpty()) {
            throw new IllegalArgumentException("A setting needs a key");
        }
        // The TreeMap sorts keys in natural string order. Example: setting b, then a, gives a, b
        // from get(application).
        settings.computeIfAbsent(application, a -> new TreeMap<String, String>()).put(setting.getKey(), setting.getValue());
    }

    public synchronized void remove(String application, String key) {
        Map<String, String> values = settings.get(application);
        if (values != null) {
            values.remove(key);
            // Example: set a for app, then remove a; app's entry is dropped, and get(app) returns
            // an empty list.
            if (values.isEmpty()) {
                settings.remove(application);
            }
        }
    }

    private static Setting setting(String key, String value) {
        Setting setting = new Setting();
        setting.setKey(key);
        setting.setValue(value);
        return setting;
    }
}
