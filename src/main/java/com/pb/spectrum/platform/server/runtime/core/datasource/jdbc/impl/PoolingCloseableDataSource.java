/*
 * Builds a connection pool around a ConnectionFactory and exposes it through DBCP's
 * PoolingDataSource, with pool limits read once from system properties when the class loads. The
 * constructor creates the GenericObjectPool, ties a PoolableConnectionFactory to it so connections
 * are made on demand, and then sets it as this data source's pool. forceEviction later changes the
 * pool settings so that idle connections are dropped at once.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import java.util.Properties;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Implements the datasource interface to get connections from the
 * underlying JDBC driver.
 * 
 */
public class PoolingCloseableDataSource extends PoolingDataSource {

	private static final String MAX_ACTIVE = "spectrum.jdbc.connectionPool.maxActive";
	private static final String MAX_IDLE = "spectrum.jdbc.connectionPool.maxIdle";
	private static final String TIME_BETWEEN_EVICTION_RUNS_MILLIS = "spectrum.jdbc.connectionPool.timeBetweenEvictionRunsMillis";
	private static final String MIV_EVICTABLE_IDLE_TIME_MILLIS = "spectrum.jdbc.connectionPool.minEvictableIdleTimeMillis";
	
	private static int maxActive;
	private static int maxIdle;
	private static long timeBetweenEvictionRunsMillis;
	private static long minEvictableIdleTimeMillis;

	static {
	    Properties sysProperties = System.getProperties();

		// Read once when the class loads, so later property changes do not affect pools; defaults
		// are 64 active and 8 idle connections, an eviction run every 300000 ms (5 minutes) and
		// eviction after 1000000 ms idle (about 16.7 minutes). A non-numeric value makes class
		// initialization fail with NumberFormatException.
		maxActive = Integer.parseInt(sysProperties.getProperty(MAX_ACTIVE, "64"));
		maxIdle = Integer.parseInt(sysProperties.getProperty(MAX_IDLE, "8"));
		timeBetweenEvictionRunsMillis = Long.parseLong(sysProperties.getProperty(TIME_BETWEEN_EVICTION_RUNS_MILLIS, "300000"));
		minEvictableIdleTimeMillis = Long.parseLong(sysProperties.getProperty(MIV_EVICTABLE_IDLE_TIME_MILLIS, "1000000"));
	}
	
	/**
	 * @param connectionFactory the factory for the underlying connections
	 */
	public PoolingCloseableDataSource(ConnectionFactory connectionFactory) {
		super();
		ObjectPool connectionPool = createPool();

		// PoolableConnectionFactory wraps the underlying connectionFactory, and
		// takes care of creating the connections in the pool (load on demand)
	    // We pass it the connectionPool so it can add the connections to the pool
	    // Constructing it registers it as the pool's object factory
		new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);

		// PoolingDataSource wraps our connectionPool,
		// and gives us this PoolingDataSource instance
		setPool(connectionPool);
	}

	
	/**
	 * Attempts to evict the idle connections.
	 * @throws Exception
	 */
	public void forceEviction() throws Exception {
		// this call will force the pool to evict the idle connections.
		// unfortunately, you have to set all of the parameters in the pool (grr)
		// and then call evict.
		GenericObjectPool pool = (GenericObjectPool) _pool;
		// These settings are not restored afterwards, so the pool then keeps no idle connections
		// and its evictor runs every millisecond.
		pool.setMaxIdle(0); 
		pool.setMinEvictableIdleTimeMillis(1L); 
		pool.setTimeBetweenEvictionRunsMillis(1L);
		// Runs one eviction pass immediately rather than waiting for the evictor thread.
		pool.evict();
	}

	// create the object connection pool
	private ObjectPool createPool() {
		// Created with no object factory; the PoolableConnectionFactory built in the constructor
		// installs itself, and until then the pool cannot create connections.
		GenericObjectPool connectionPool = new GenericObjectPool(null);

		// maxActive caps how many connections are lent out at once, and maxIdle caps how many
		// returned connections are kept for reuse.
		connectionPool.setMaxActive(maxActive);
		connectionPool.setMaxIdle(maxIdle);
		
		// Run the evictor periodically and evict only connections
		// that have been idle longer than the configured time.
		connectionPool.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		connectionPool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
		
		return connectionPool;
	}
}
