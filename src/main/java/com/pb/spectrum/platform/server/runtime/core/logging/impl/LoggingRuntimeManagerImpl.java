/*
 * Applies logging levels at runtime. On Spring startup it reads every configuration from the
 * provider and passes each name/level pair to a LogManager it owns. Afterwards, single
 * configurations arrive through changeLoggingConfiguration, and levels can be read or set directly
 * as JMX operations guarded by read and write permission checks. The provider must be injected
 * before start runs. The started flag only reports lifecycle state: stopping leaves the applied
 * levels in place.
 */
package com.pb.spectrum.platform.server.runtime.core.logging.impl;

import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.logging.LogManager;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.logging.LoggingRuntimeManager;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

@ManagedResource(objectName="com.pb.spectrum.platform.runtime:manager=LoggingRuntimeManager", description="Logging Runtime Manager")
public class LoggingRuntimeManagerImpl implements LoggingRuntimeManager, SmartLifecycle {

	private static final Log log  = LogFactory.getLog(LoggingRuntimeManager.class);
	private static final String SYSTEM_DEFAULT = "DEFAULT";
	private LoggingConfigurationProvider loggingConfigurationProvider;
	/**
	 * Each instance creates its own LogManager, so all level changes made here go through this
	 * single object.
	 */
	private LogManager logManager = new LogManager();
	private boolean started;
	
	public void setLoggingConfigurationProvider(LoggingConfigurationProvider configProvider){
		loggingConfigurationProvider = configProvider;
	}
	
	@Override
	@SystemMethod
	public void start() {
		Collection<LoggingConfiguration> configurations = loggingConfigurationProvider.listLoggingConfigurations();
		// A null collection from the provider is treated as having nothing to apply, and the
		// manager still counts as started.
		if (configurations != null){
			for(LoggingConfiguration config :  configurations){
				applyLoggingConfig(config);
			}
		}
		started = true;
	}
	
	public void stop() {
		started = false;
	}

	public boolean isRunning() {
		return started;
	}

	public int getPhase() {
		// With the highest possible phase, Spring starts this bean after all lower-phase lifecycle
		// beans and stops it before them.
		return Integer.MAX_VALUE;
	}

	/**
	 * Returning true makes Spring call start on context refresh without an explicit start request.
	 */
	public boolean isAutoStartup() {
		return true;
	}

	/**
	 * The callback must always run, because Spring waits for it before finishing the asynchronous
	 * shutdown of this phase.
	 */
	public void stop(Runnable callback) {
		stop();
		callback.run();
	}

	@Override
	public void changeLoggingConfiguration(
			LoggingConfiguration loggingConfiguration) {
		// Null configurations are ignored rather than rejected.
		if (loggingConfiguration != null){
			applyLoggingConfig(loggingConfiguration);
		}
	}
	
	

	@ManagedOperation(description = "Set logging priority for a name")
	@ManagedOperationParameters({
	    @ManagedOperationParameter(name = "name", description = "Category name"),
	    @ManagedOperationParameter(name = "priority", description = "Logging priority")	 	   
	 })	
	@PreAuthorize("hasPermission('log', 'Platform.Logging', 'WRITE')")
	public void setLogLevel(String name, String priority){
		logManager.setLogLevel(name, priority);
	}
	
	@ManagedOperation(description = "Get logging priority for a name")
	@ManagedOperationParameters({
	    @ManagedOperationParameter(name = "name", description = "Category name")	 	   
	 })	
	@PreAuthorize("hasPermission('log', 'Platform.Logging', 'READ')")
	public String getLogLevel(String name){
		return logManager.getLogLevel(name);
	}


	private void applyLoggingConfig(LoggingConfiguration config) {
		if (config != null){
			// Configurations from start and changeLoggingConfiguration are routed through the same
			// setLogLevel used by the JMX operation.
			setLogLevel(config.getLogName(), config.getLevel());
		}
	}
	
}
