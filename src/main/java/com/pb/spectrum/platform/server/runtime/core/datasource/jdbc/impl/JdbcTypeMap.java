/*
 * Translates java.sql.Types codes into platform type names through a fixed table filled once in a
 * private constructor and shared through a single instance. Codes missing from the table map to
 * TYPE_UNSUPPORTED rather than null, so callers can compare against that constant.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcField;

import java.util.HashMap;
import java.util.Map;

/** 
 * Provides the ability to map the jdbc type to a spectrum type.
 */
public class JdbcTypeMap {
	public static final String TYPE_UNSUPPORTED = "unsupported";

	/**
	 * Created eagerly during class initialization, and the map is written only in the constructor,
	 * so concurrent reads see a complete table.
	 */
	private static JdbcTypeMap instance = new JdbcTypeMap();
	private Map<Integer, String> sqlToPlatformTypeMap = new HashMap<Integer, String>();
	/**
	 * 1111 is the code java.sql.Types uses for OTHER.
	 */
	private static final int ORACLE_NVARCHAR2 = 1111;
	
	/**
	 * creates a new JdbcTypeMap.
	 */
	private JdbcTypeMap() {
		sqlToPlatformTypeMap.put(-7, "boolean"); // BIT
		sqlToPlatformTypeMap.put(16, "boolean"); // BOOLEAN
		sqlToPlatformTypeMap.put(1, "string"); // CHAR
		sqlToPlatformTypeMap.put(-15, "string"); // NCHAR
		sqlToPlatformTypeMap.put(-9, "string"); // NVARCHAR
		sqlToPlatformTypeMap.put(12, "string"); // VARCHAR
		sqlToPlatformTypeMap.put(-1, "string"); // LONGVARCHAR
		sqlToPlatformTypeMap.put(2005, "string"); // CLOB
		sqlToPlatformTypeMap.put(-6, "integer"); // TINYINT
		sqlToPlatformTypeMap.put(5, "integer"); // SMALLINT
		sqlToPlatformTypeMap.put(4, "integer"); // INTEGER
		sqlToPlatformTypeMap.put(-5, "long"); // BIGINT
		sqlToPlatformTypeMap.put(7, "float"); // REAL
		// DECIMAL maps to bigdecimal, while FLOAT and NUMERIC below map to double.
		sqlToPlatformTypeMap.put(3, "bigdecimal"); // DECIMAL
		sqlToPlatformTypeMap.put(8, "double"); // DOUBLE
		sqlToPlatformTypeMap.put(6, "double"); // FLOAT
		sqlToPlatformTypeMap.put(2, "double"); // NUMERIC
		sqlToPlatformTypeMap.put(91, JdbcField.TYPE_DATE); // DATE
		sqlToPlatformTypeMap.put(92, JdbcField.TYPE_TIME); // TIME
		sqlToPlatformTypeMap.put(93, JdbcField.TYPE_DATETIME); // TIMESTAMP (DATETIME)
		sqlToPlatformTypeMap.put(ORACLE_NVARCHAR2, "string"); // OTHER, as reported for Oracle NVARCHAR2
		sqlToPlatformTypeMap.put(-3, "bytearray"); // VARBINARY
	}
	
	/**
	 * @return the JdbcTypeMap instance.
	 */
	public static JdbcTypeMap getInstance() {
		return instance;
	}

	/**
	 * Returns the platform type based on the jdbc type.
	 * @param jdbcType the jdbc type
	 * @return the Spectrum datasource type.
	 */
	public String getType(int jdbcType) {
		String value = sqlToPlatformTypeMap.get(jdbcType);
		// For example getType(12) gives "string", while a code absent from the table, such as
		// BLOB's 2004, gives "unsupported".
		return value != null ? value : JdbcTypeMap.TYPE_UNSUPPORTED;
	}
}
