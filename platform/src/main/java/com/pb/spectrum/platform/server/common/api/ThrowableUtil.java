package com.pb.spectrum.platform.server.common.api;

/**
 * Helpers for reading exceptions.
 */
public final class ThrowableUtil {

    private ThrowableUtil() {
    }

    /** The innermost cause of a throwable (the throwable itself if it has none). */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    /** A class name without its package. */
    public static String getUnqualifiedName(String className) {
        return className == null ? null : className.substring(className.lastIndexOf('.') + 1);
    }
}
