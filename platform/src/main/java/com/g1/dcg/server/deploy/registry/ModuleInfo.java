package com.g1.dcg.server.deploy.registry;

import java.util.Properties;

/** Where a deployed module lives and the system properties its components run with. */
public class ModuleInfo {
	private String modulePath;
	private Properties systemProperties = new Properties();

	public ModuleInfo() {
	}

	public ModuleInfo(String modulePath, Properties systemProperties) {
		this.modulePath = modulePath;
		setSystemProperties(systemProperties);
	}

	/** The folder that holds the modules' folders. */
	public String getModulePath() {
		return modulePath;
	}

	public void setModulePath(String modulePath) {
		this.modulePath = modulePath;
	}

	public Properties getSystemProperties() {
		return systemProperties;
	}

	public void setSystemProperties(Properties systemProperties) {
		this.systemProperties = systemProperties != null ? systemProperties : new Properties();
	}
}
