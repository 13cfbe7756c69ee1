package com.pb.spectrum.platform.server.config.api.stage;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.ddlutils.io.DatabaseIO;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * The reporting tables of a deployed archive or stage, as a DdlUtils database model (read from a
 * DdlUtils schema XML file).
 */
public class DataSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Database database;

    /** Reads the tables from DdlUtils schema XML. */
    public DataSchema(InputStream input) {
        DatabaseIO io = new DatabaseIO();
        io.setValidateXml(false);
        this.database = io.read(new InputStreamReader(input, StandardCharsets.UTF_8));
    }

    /** A copy that can be changed without touching the original. */
    public DataSchema(DataSchema other) {
        this(copyOf(other.database));
    }

    /** A schema of the tables of the given model. */
    public DataSchema(Database database) {
        this.database = database;
    }

    public Database getDatabase() {
        return database;
    }

    public void setName(String name) {
        database.setName(name);
    }

    public List<String> getTablenames() {
        List<String> names = new ArrayList<String>();
        for (Table table : database.getTables()) {
            names.add(table.getName());
        }
        return names;
    }

    /** A schema of the named tables of this one. */
    public DataSchema newInstance(List<String> tablenames) {
        Database subset = new Database();
        subset.setName(database.getName());
        for (String name : tablenames) {
            Table table = database.findTable(name);
            if (table == null) {
                throw new IllegalArgumentException("No table " + name + " in data schema " + database.getName());
            }
            subset.addTable(copyOf(table));
        }
        return new DataSchema(subset);
    }

    /** A schema of the tables of both; a table of the other whose name this one has is left out. */
    public DataSchema merge(DataSchema other) {
        Database merged = copyOf(database);
        if (other != null) {
            for (Table table : other.database.getTables()) {
                if (merged.findTable(table.getName()) == null) {
                    merged.addTable(copyOf(table));
                }
            }
        }
        return new DataSchema(merged);
    }

    private static Database copyOf(Database database) {
        try {
            return (Database) database.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Table copyOf(Table table) {
        try {
            return (Table) table.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
