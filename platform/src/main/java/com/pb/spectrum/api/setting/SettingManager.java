package com.pb.spectrum.api.setting;

/** The platform's application settings, handed to deployed modules. */
public interface SettingManager {
}
