/*
 * Keeps JDBC drivers in an in-memory map by name and builds JDBC connections on demand from the
 * resource connection definitions of one configured type. For each definition, the "driver"
 * property is looked up in the map and the remaining properties become the connection's options.
 * Drivers arrive through setDrivers, deployDriver (which flags them read-only) and publishDriver
 * (which may not replace a read-only one), and leave through undeployDriver. The driver map is
 * guarded by this object's lock, while connection lookups ask the resource connection manager each
 * time.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;

/**
 * The JDBC drivers in memory by name, and the JDBC connections: resource connections of the JDBC
 * type, whose property "driver" names the driver and whose other properties are its parameters.
 */
public class JdbcDataSourceConfigurationManagerImpl implements JdbcDataSourceConfigurationProvider {

    static final String DRIVER = "driver";

    /**
     * Insertion-ordered; putting an existing name replaces the driver but keeps its place in the
     * order.
     */
    private final Map<String, DataSourceDriver> drivers = new LinkedHashMap<>();
    private ResourceConnectionConfigurationManager resourceConnectionConfigurationManager;
    private String connectionTypeName;
    private int maxItems;

    public void setResourceConnectionConfigurationManager(ResourceConnectionConfigurationManager resourceConnectionConfigurationManager) {
        this.resourceConnectionConfigurationManager = resourceConnectionConfigurationManager;
    }

    /** Name of the resource connection type whose connections are JDBC connections. */
    public void setConnectionTypeName(String connectionTypeName) {
        this.connectionTypeName = connectionTypeName;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * Adds or replaces by name without clearing, so drivers already in the map stay; a later list
     * entry with the same name wins.
     */
    public synchronized void setDrivers(List<DataSourceDriver> configured) {
        for (DataSourceDriver driver : configured) {
            drivers.put(driver.getName(), driver);
        }
    }

    /**
     * Returns null when no definition of that name exists under the JDBC type, but throws when one
     * exists whose driver is absent or unknown, so callers can tell the two cases apart.
     */
    public DataSourceConnection getConnectionByName(String name) throws DataSourceConfigurationException {
        ResourceConnectionDefinition definition = resourceConnectionConfigurationManager.getResourceConnectionDefinitionByName(connectionTypeName, name);
        if (definition == null) {
            return null;
        }
        DataSourceConnection connection = toConnection(definition);
        if (connection.getDataSourceDriver() == null) {
            throw new DataSourceConfigurationException("Connection " + name + " names no known driver: " + definition.getProperties().get(DRIVER));
        }
        return connection;
    }

    /**
     * Unlike getConnectionByName, this skips without error any definition whose driver name is
     * missing or not in the map.
     */
    public Collection<DataSourceConnection> listConnections() {
        List<DataSourceConnection> list = new ArrayList<>();
        for (ResourceConnectionDefinition definition : resourceConnectionConfigurationManager.listResourceConnectionDefinitionsTypeName(connectionTypeName)) {
            DataSourceConnection connection = toConnection(definition);
            if (connection.getDataSourceDriver() != null) {
                list.add(connection);
            }
        }
        return list;
    }

    public synchronized DataSourceDriver getDriverByName(String name) {
        return name == null ? null : drivers.get(name);
    }

    public synchronized void deployDriver(DataSourceDriver driver) {
        driver.setReadOnly(true);
        drivers.put(driver.getName(), driver);
    }

    /** Removes the driver of that name; the runtime's unpublish names the driver class instead. */
    public synchronized void undeployDriver(String name) {
        // Matches either the driver name or its JDBC driver class name, so one call can remove
        // several drivers; a null name throws NullPointerException.
        drivers.values().removeIf(driver -> name.equals(driver.getName()) || name.equals(driver.getJdbcDriverClassName()));
    }

    public synchronized void publishDriver(DataSourceDriver driver) {
        DataSourceDriver existing = drivers.get(driver.getName());
        // Replacement is refused only for an existing driver flagged read-only, as deployDriver
        // flags them; a name not yet in the map always goes in.
        if (existing != null && existing.isReadOnly()) {
            throw new IllegalArgumentException("Driver " + driver.getName() + " was deployed and cannot be replaced");
        }
        drivers.put(driver.getName(), driver);
    }

    public int getMaxItems() {
        return maxItems;
    }

    private DataSourceConnection toConnection(ResourceConnectionDefinition definition) {
        // Works on a copy so that removing "driver" leaves the definition's own map as it was;
        // e.g. {driver=X, url=U} gives driver X and options {url=U}.
        Map<String, String> options = new HashMap<>(definition.getProperties());
        // A definition without a driver property makes remove return null, which getDriverByName
        // turns into a null driver without consulting the map.
        DataSourceDriver driver = getDriverByName(options.remove(DRIVER));
        DataSourceConnection connection = new DataSourceConnection(definition.getName(), definition.getName(), driver);
        connection.setOptions(options);
        return connection;
    }
}
