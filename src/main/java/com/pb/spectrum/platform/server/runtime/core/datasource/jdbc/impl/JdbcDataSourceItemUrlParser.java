package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Reads and builds the paths of browsed JDBC items: /schema/folder/entity, each part URL-encoded;
 * an empty schema part stands for a database without schemas. The level is the number of parts
 * (0 the root, 1 a schema, 2 a folder such as TABLE, VIEW or STORED_PROCEDURE, 3 an entity);
 * a longer path is malformed.
 */
public class JdbcDataSourceItemUrlParser {

    private static final String STORED_PROCEDURE = "STORED_PROCEDURE";

    private final boolean schemasInDataManipulation;
    private final boolean schemasInProcedureCalls;
    private final String quoteIdentifier;
    private int level;
    private String schema;
    private String folder;
    private String entity;

    public JdbcDataSourceItemUrlParser(String url, boolean schemasInDataManipulation,
            boolean schemasInProcedureCalls, String quoteIdentifier) throws MalformedURLException {
        this.schemasInDataManipulation = schemasInDataManipulation;
        this.schemasInProcedureCalls = schemasInProcedureCalls;
        this.quoteIdentifier = quoteIdentifier == null || quoteIdentifier.trim().isEmpty() ? "" : quoteIdentifier.trim();
        String path = url == null ? "" : url.trim();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.isEmpty()) {
            return;
        }
        String[] parts = path.split("/", -1);
        if (parts.length > 3) {
            throw new MalformedURLException("Not a data source item path: " + url);
        }
        level = parts.length;
        schema = level > 0 ? decode(parts[0]) : null;
        folder = level > 1 ? decode(parts[1]) : null;
        entity = level > 2 ? decode(parts[2]) : null;
    }

    /** The path of an item; null parts end the path. */
    public static String buildUrl(String schema, String folder, String entity) {
        StringBuilder sb = new StringBuilder("/").append(encode(schema));
        if (folder != null) {
            sb.append('/').append(encode(folder));
            if (entity != null) {
                sb.append('/').append(encode(entity));
            }
        }
        return sb.toString();
    }

    public int getLevel() {
        return level;
    }

    /** The schema, or null for the root or a database without schemas. */
    public String getSchema() {
        return schema;
    }

    public String getFolder() {
        return folder;
    }

    public String getEntity() {
        return entity;
    }

    /** The quoted, schema-qualified SQL name of the item, as the database expects it. */
    @Override
    public String toString() {
        String name = entity != null ? entity : folder != null ? folder : schema;
        if (name == null) {
            return "";
        }
        boolean qualify = schema != null && entity != null
                && (STORED_PROCEDURE.equals(folder) ? schemasInProcedureCalls : schemasInDataManipulation);
        return qualify ? quote(schema) + "." + quote(name) : quote(name);
    }

    private String quote(String identifier) {
        return quoteIdentifier + identifier + quoteIdentifier;
    }

    private static String encode(String part) {
        try {
            return part == null ? "" : URLEncoder.encode(part, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String part) {
        try {
            return part.isEmpty() ? null : URLDecoder.decode(part, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
