package com.pb.spectrum.platform.server.config.core.setting;

import java.util.List;

/**
 * The settings client applications keep on the server, by application and key.
 */
public interface SettingConfigurationManager {

    List<Setting> get(String application);

    /** The setting, or null. */
    Setting get(String application, String key);

    /** Stores the setting, replacing one with the same key. */
    void set(String application, Setting setting);

    void remove(String application, String key);
}
