package com.pb.spectrum.platform.server.common;

/**
 * Turns names into XML/Java safe identifiers.
 */
public final class NameUtil {

    private NameUtil() {
    }

    /**
     * Replaces each character that may not appear in an XML name by '_' and puts '_' in front of
     * a name that does not start with a letter or '_'.
     */
    public static String encodeName(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        char first = sb.charAt(0);
        if (!Character.isLetter(first) && first != '_') {
            sb.insert(0, '_');
        }
        return sb.toString();
    }
}
