/*
 * Describes one JDBC driver: its driver class, an optional stored-procedure class, the connection
 * string template, the parameters that fill the template's tokens, and the locations of the jars
 * that hold the driver. Both lists start empty and the getters return the stored lists themselves.
 * The class loader is kept apart from the rest: it is transient, and its getter is hidden from
 * JSON, so the loader never travels with the definition. urls builds a new loader from the jar
 * locations on each call and does not store it.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A JDBC driver definition: driver class, connection string template with ${token}s, its
 * parameters and the jars it is loaded from.
 */
public class DataSourceDriver implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String connectionStringTemplate;
    private String jdbcDriverClassName;
    private String storedProcedureClassName;
    private boolean readOnly;
    private boolean supportsStoredProcedures;
    private List<DataSourceDriverURL> driverURLs = new ArrayList<>();
    private List<DataSourceDriverParameter> parameters = new ArrayList<>();
    /**
     * Java serialization skips this field, so it is null after deserializing until setClassLoader
     * runs again.
     */
    private transient ClassLoader classLoader;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnectionStringTemplate() {
        return connectionStringTemplate;
    }

    public void setConnectionStringTemplate(String connectionStringTemplate) {
        this.connectionStringTemplate = connectionStringTemplate;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public void setJdbcDriverClassName(String jdbcDriverClassName) {
        this.jdbcDriverClassName = jdbcDriverClassName;
    }

    public String getStoredProcedureClassName() {
        return storedProcedureClassName;
    }

    public void setStoredProcedureClassName(String storedProcedureClassName) {
        this.storedProcedureClassName = storedProcedureClassName;
    }

    /** True for drivers deployed by a CAR, which users may not change. */
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** True when the driver's databases may be browsed for stored procedures to write to. */
    public boolean isSupportsStoredProcedures() {
        return supportsStoredProcedures;
    }

    public void setSupportsStoredProcedures(boolean supportsStoredProcedures) {
        this.supportsStoredProcedures = supportsStoredProcedures;
    }

    public List<DataSourceDriverURL> getDriverURLs() {
        return driverURLs;
    }

    public void setDriverURLs(List<DataSourceDriverURL> driverURLs) {
        this.driverURLs = driverURLs;
    }

    public List<DataSourceDriverParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<DataSourceDriverParameter> parameters) {
        this.parameters = parameters;
    }

    /** The loader the driver class comes from; null means the platform's own loader. */
    @JsonIgnore
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /** A new class loader over the driver URLs. */
    public ClassLoader urls() throws MalformedURLException {
        // Keeps the order of driverURLs, so the new loader searches the jars in list order.
        List<URL> urls = new ArrayList<>();
        // A null list gives a loader with no URLs of its own, one that only delegates to its
        // parent.
        if (driverURLs != null) {
            for (DataSourceDriverURL driverUrl : driverURLs) {
                // Each string must be a full URL such as "file:/opt/drivers/x.jar"; a string with
                // no known protocol throws MalformedURLException, and then no loader is built.
                urls.add(new URL(driverUrl.getUrl()));
            }
        }
        // The parent is the loader of this class, so with the usual parent-first lookup, classes
        // that loader can see win and the driver jars supply only the rest.
        return new URLClassLoader(urls.toArray(new URL[0]), DataSourceDriver.class.getClassLoader());
    }

    @Override
    public String toString() {
        // E.g. name "Drv" and class "x.Driver" print as "Drv (x.Driver)".
        return name + " (" + jdbcDriverClassName + ")";
    }
}
