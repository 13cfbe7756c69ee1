package com.pb.spectrum.platform.server.common.locale;

import java.util.Locale;

/**
 * Locales as strings: language, country and variant joined by '_' (en_US), as Locale.toString
 * writes them; parse also takes '-' (en-US).
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    public static Locale parse(String locale) {
        if (locale == null || locale.trim().isEmpty()) {
            return null;
        }
        String[] parts = locale.trim().split("[_-]", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    public static String format(Locale locale) {
        return locale != null ? locale.toString() : null;
    }
}
