package com.pb.spectrum.platform.server.common;

import java.net.URL;
import java.security.CodeSource;

/**
 * Class helpers.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * Returns the location (jar or class folder) a class was loaded from, or null if it is not
     * known. A class of the Java runtime gives the runtime image file (java.home/lib/modules).
     */
    public static URL getLocation(Class<?> clazz) {
        CodeSource source = clazz.getProtectionDomain() != null ? clazz.getProtectionDomain().getCodeSource() : null;
        if (source != null && source.getLocation() != null) {
            return source.getLocation();
        }
        String resource = clazz.getName().replace('.', '/') + ".class";
        ClassLoader cl = clazz.getClassLoader() != null ? clazz.getClassLoader() : ClassLoader.getSystemClassLoader();
        URL url = cl.getResource(resource);
        if (url == null) {
            return null;
        }
        String s = url.toString();
        try {
            if (s.startsWith("jrt:")) {
                return new java.io.File(System.getProperty("java.home"), "lib/modules").toURI().toURL();
            }
            if (s.startsWith("jar:")) {
                return new URL(s.substring(4, s.indexOf("!/")));
            }
            return new URL(s.substring(0, s.length() - resource.length()));
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }
}
