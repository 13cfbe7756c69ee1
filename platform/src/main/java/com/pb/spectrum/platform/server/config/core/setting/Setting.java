package com.pb.spectrum.platform.server.config.core.setting;

/**
 * One stored setting of a client application: a key and its value.
 */
public class Setting {

    private String key;
    private String value;

    public Setting() {
    }

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
