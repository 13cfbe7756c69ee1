/*
 * Defines the contract for a listener that can be added to or removed from a
 * ServiceRuntimeManager. It checks a stage registration through validate and isEnabled, exposes it
 * through register, and withdraws it by service name alone through unregister. Each of these steps
 * can fail with ServiceExposureException.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

import java.util.List;

public interface ServiceListener 
{
	/**
	 * Initialize the listener.
	 */
	void initialize();
	
	/**
	 * Get the listener name.
	 * @return the listener name.
	 */
	String getName();
	
	/**
	 * Returns the validation results for one stage registration, or throws
	 * ServiceExposureException when the check itself cannot be completed.
	 */
	List<ServiceValidationResults> validate(StageRegistration stageRegistration) throws ServiceExposureException;

	/**
	 * Determines whether a service should be registered by this listener.
	 * @param stageRegistration the stage registration to check.
	 * @return true if the registration will be used in the registry.
	 */
	boolean isEnabled(StageRegistration stageRegistration) throws ServiceExposureException;
	
	/**
	 * Register the service.
	 * @param stageRegistration the service data.
	 * @throws ServiceExposureException
	 */
	void register(StageRegistration stageRegistration) throws ServiceExposureException;
	
	/**
	 * Unregister a service.
	 * @param serviceName the name of the service to unregister.
	 * @throws ServiceExposureException
	 */
	void unregister(String serviceName) throws ServiceExposureException;
}
