/*
 * Serializable value for one browse result whose equality ignores the display name, so entries
 * with the same path and kind collapse to one element of the Set that findDataSourceItems returns.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.io.Serializable;
import java.util.Objects;

/**
 * An item found when browsing a data source: its path, label and kind (0 table, 1 view,
 * 2 stored procedure, 3 schema, 4 folder).
 */
public class DataSourceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String path;
    private String name;
    private int type;

    public DataSourceItem() {
    }

    public DataSourceItem(String path, String name, int type) {
        this.path = path;
        this.name = name;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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

    /**
     * Two items are equal when path and kind code match and the name is not compared; for example
     * path "dbo/orders" with type 0 counts as the same item under any label, and hashCode uses the
     * same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DataSourceItem && Objects.equals(path, ((DataSourceItem) o).path)
                && type == ((DataSourceItem) o).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, type);
    }
}
