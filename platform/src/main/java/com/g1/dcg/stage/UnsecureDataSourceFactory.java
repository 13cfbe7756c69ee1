package com.g1.dcg.stage;

/**
 * A DataSourceFactory that does not check the current user's rights on a connection.
 */
public interface UnsecureDataSourceFactory extends DataSourceFactory {
}
