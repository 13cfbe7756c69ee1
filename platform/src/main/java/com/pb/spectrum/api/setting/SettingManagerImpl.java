package com.pb.spectrum.api.setting;

/** The application settings handed to deployed modules. */
public class SettingManagerImpl implements SettingManager {
}
