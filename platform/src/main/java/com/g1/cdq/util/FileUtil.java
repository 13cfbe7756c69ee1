package com.g1.cdq.util;

public final class FileUtil {
    private FileUtil() {
    }

    /** Replaces every character not allowed in a file name on common file systems with '_'. */
    public static String convertToValidFilename(String name) {
        if (name == null) {
            return null;
        }
        String result = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return result.isEmpty() ? "_" : result;
    }
}
