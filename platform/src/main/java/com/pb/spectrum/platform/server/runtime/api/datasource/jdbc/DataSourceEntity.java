/*
 * Serializable holder for the name, kind code and columns of one database entity, as returned by
 * getEntityMetadata; it only stores and returns what it is given.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of a table (type 0), view (type 1) or stored procedure (type 2): its fields.
 */
public class DataSourceEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int type;
    /**
     * Empty by default, so the no-argument constructor yields a usable list; the other constructor
     * and the setter keep whatever list is passed, null included.
     */
    private List<JdbcField> fields = new ArrayList<>();

    public DataSourceEntity() {
    }

    public DataSourceEntity(String name, int type, List<JdbcField> fields) {
        this.name = name;
        this.type = type;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<JdbcField> getFields() {
        return fields;
    }

    public void setFields(List<JdbcField> fields) {
        this.fields = fields;
    }
}
