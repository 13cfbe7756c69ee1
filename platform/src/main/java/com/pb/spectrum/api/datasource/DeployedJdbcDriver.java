/*
 * Bean describing a JDBC driver: its driver class, a connection string template, a stored
 * procedure class, its jar paths and its named parameters. Each Parameter pairs a name with the
 * token it fills in the template. Both lists start empty. setParameters replaces null with a new
 * empty list, so getParameters keeps returning a list, while setDriverPaths stores whatever it is
 * given, null included. The getters return the live lists, so a caller that adds to them changes
 * this object.
 */
package com.pb.spectrum.api.datasource;

import java.util.ArrayList;
import java.util.List;

/**
 * A JDBC driver that a module ships: its class, the connection string template with ${token}
 * parameters, the jar paths (system property placeholders allowed) and the parameters.
 */
public class DeployedJdbcDriver {

	/** A named parameter of the connection string and the token it fills. */
	public static class Parameter {
		private String name;
		private String token;

		/**
		 * Leaves name and token null for the setters to fill.
		 */
		public Parameter() {
		}

		public Parameter(String name, String token) {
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

	private String name;
	private String jdbcDriverClassName;
	private String connectionStringTemplate;
	private String storedProcedureClassName;
	private List<String> driverPaths = new ArrayList<String>();
	private List<Parameter> parameters = new ArrayList<Parameter>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJdbcDriverClassName() {
		return jdbcDriverClassName;
	}

	public void setJdbcDriverClassName(String jdbcDriverClassName) {
		this.jdbcDriverClassName = jdbcDriverClassName;
	}

	public String getConnectionStringTemplate() {
		return connectionStringTemplate;
	}

	public void setConnectionStringTemplate(String connectionStringTemplate) {
		this.connectionStringTemplate = connectionStringTemplate;
	}

	public String getStoredProcedureClassName() {
		return storedProcedureClassName;
	}

	public void setStoredProcedureClassName(String storedProcedureClassName) {
		this.storedProcedureClassName = storedProcedureClassName;
	}

	public List<String> getDriverPaths() {
		return driverPaths;
	}

	public void setDriverPaths(List<String> driverPaths) {
		this.driverPaths = driverPaths;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters != null ? parameters : new ArrayList<Parameter>();
	}
}
