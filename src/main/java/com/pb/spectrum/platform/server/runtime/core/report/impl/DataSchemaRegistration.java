/*
 * Name and database are set after construction; the server set starts empty and, being a HashSet,
 * ignores a second add of the same id and a remove of an absent one.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl;

import java.util.HashSet;
import java.util.Set;

import org.apache.ddlutils.model.Database;

/** A stage's reporting data schema and the servers that registered it. */
public class DataSchemaRegistration {
    private String name;
    private Database database;
    private final Set<String> servers = new HashSet<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    /**
     * Returns the live set, so a caller's changes reach this registration.
     */
    public Set<String> getServers() {
        return servers;
    }

    public void addServer(String serverId) {
        servers.add(serverId);
    }

    public void removeServer(String serverId) {
        servers.remove(serverId);
    }
}
