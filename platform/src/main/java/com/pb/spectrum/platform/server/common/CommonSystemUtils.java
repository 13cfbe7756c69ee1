package com.pb.spectrum.platform.server.common;

import java.io.File;

/**
 * System locations and version of the server, read from system properties.
 */
public class CommonSystemUtils {

    /** Server home (g1.server.dir), the working directory when unset. */
    public static final String SERVER_DIR = getPath("g1.server.dir", new File(".").getAbsolutePath());

    /** Configuration directory (g1.server.conf.dir), default SERVER_DIR/conf. */
    public static final String CONF_DIR = getPath("g1.server.conf.dir", SERVER_DIR + File.separator + "conf");

    /** Temporary directory (g1.server.tmp.dir), default java.io.tmpdir. */
    public static final String TMP_DIR = getPath("g1.server.tmp.dir", System.getProperty("java.io.tmpdir"));

    /** Repository directory (g1.server.repository.dir), default SERVER_DIR/repository. */
    public static final String REPOSITORY_DIR = getPath("g1.server.repository.dir", SERVER_DIR + File.separator + "repository");

    /** Build version of the server, as written in its jar manifest. */
    public static final String VERSION = getVersion();

    /** Version shown to users: the build version without a -SNAPSHOT suffix. */
    public static final String DISPLAY_VERSION = VERSION.endsWith("-SNAPSHOT")
            ? VERSION.substring(0, VERSION.length() - "-SNAPSHOT".length()) : VERSION;

    protected CommonSystemUtils() {
    }

    /** The value of a system property, or null when it is not set. */
    protected static String getPath(String property) {
        return getPath(property, null);
    }

    /** The value of a system property, or the default when it is not set. */
    protected static String getPath(String property, String defaultValue) {
        String value = System.getProperty(property);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    private static String getVersion() {
        String v = System.getProperty("spectrum.version");
        if (v == null) {
            Package p = CommonSystemUtils.class.getPackage();
            v = p != null ? p.getImplementationVersion() : null;
        }
        return v != null ? v : "1.0.0-SNAPSHOT";
    }
}
