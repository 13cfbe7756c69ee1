/*
 * load reads a properties stream into a fresh ServicePoolConfig, starting from the defaults a new
 * object holds and overwriting only the keys present. A malformed number throws
 * NumberFormatException, and Properties.load leaves the input stream open for the caller to close.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads pool settings from properties named after the pool fields (whenExhaustedAction is fail,
 * block or grow); absent ones keep their defaults.
 */
public class ServicePoolConfigReader {

    public ServicePoolConfig load(InputStream input) throws IOException {
        Properties p = new Properties();
        p.load(input);
        ServicePoolConfig c = new ServicePoolConfig();
        c.maxActive = intValue(p, "maxActive", c.maxActive);
        c.maxIdle = intValue(p, "maxIdle", c.maxIdle);
        c.minIdle = intValue(p, "minIdle", c.minIdle);
        c.maxWait = longValue(p, "maxWait", c.maxWait);
        String exhausted = p.getProperty("whenExhaustedAction");
        if (exhausted != null) {
            // Words are matched after trimming and lower-casing, mapping fail to 0, block to 1 and
            // grow to 2; any other text must parse as a byte, so "2" is accepted while "wait"
            // throws NumberFormatException.
            String v = exhausted.trim().toLowerCase();
            c.whenExhaustedAction = "fail".equals(v) ? 0 : "grow".equals(v) ? 2 : "block".equals(v) ? 1 : Byte.parseByte(v);
        }
        c.testOnBorrow = booleanValue(p, "testOnBorrow", c.testOnBorrow);
        c.testOnReturn = booleanValue(p, "testOnReturn", c.testOnReturn);
        c.testWhileIdle = booleanValue(p, "testWhileIdle", c.testWhileIdle);
        c.timeBetweenEvictionRunsMillis = longValue(p, "timeBetweenEvictionRunsMillis", c.timeBetweenEvictionRunsMillis);
        c.numTestsPerEvictionRun = intValue(p, "numTestsPerEvictionRun", c.numTestsPerEvictionRun);
        c.minEvictableIdleTimeMillis = longValue(p, "minEvictableIdleTimeMillis", c.minEvictableIdleTimeMillis);
        c.softMinEvictableIdleTimeMillis = longValue(p, "softMinEvictableIdleTimeMillis", c.softMinEvictableIdleTimeMillis);
        c.lifo = booleanValue(p, "lifo", c.lifo);
        return c;
    }

    private static int intValue(Properties p, String name, int defaultValue) {
        String v = p.getProperty(name);
        // Values are trimmed before parsing, so "8 " with a trailing space still yields 8 instead
        // of a NumberFormatException.
        return v == null ? defaultValue : Integer.parseInt(v.trim());
    }

    private static long longValue(Properties p, String name, long defaultValue) {
        String v = p.getProperty(name);
        return v == null ? defaultValue : Long.parseLong(v.trim());
    }

    private static boolean booleanValue(Properties p, String name, boolean defaultValue) {
        String v = p.getProperty(name);
        // Boolean.parseBoolean accepts only "true" in any case; any other text, such as "yes" or
        // "1", gives false rather than an error.
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }
}
