/*
 * Holds the location string of one driver jar. DataSourceDriver.urls turns each one into a
 * java.net.URL, so the string must parse as one.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;

/**
 * Location of a jar of a JDBC driver.
 */
public class DataSourceDriverURL implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;

    public DataSourceDriverURL() {
    }

    public DataSourceDriverURL(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
