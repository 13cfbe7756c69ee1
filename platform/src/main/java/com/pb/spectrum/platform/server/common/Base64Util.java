package com.pb.spectrum.platform.server.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 helpers for text values.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /** Decodes Base64 text into a UTF-8 string; null stays null. */
    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
