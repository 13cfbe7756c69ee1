package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;

/**
 * A parameter of a JDBC driver: its name and the ${token} it fills in the connection string
 * template.
 */
public class DataSourceDriverParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String token;

    public DataSourceDriverParameter() {
    }

    public DataSourceDriverParameter(String name, String token) {
        this.name = name;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
