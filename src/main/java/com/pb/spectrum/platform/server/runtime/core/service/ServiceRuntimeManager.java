package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

import java.util.List;

/**
 * The Service Runtime Manager
 *
 */
public interface ServiceRuntimeManager extends ServiceRuntimeProvider, ServiceRuntimePublisher
{
    /**
     * Register a service listener.
     * @param listener The listener.
     */
    void registerServiceListener(ServiceListener listener);
    
    /** 
     * Unregister a service listener.
     * @param listener The listener.
     */
    void unregisterServiceListener(ServiceListener listener);

	/**
	 * Validate local dataflow version.
	 * 
	 * @param dataflowVersion dataflow version.
	 * @param isServer is setup being validated on the server or does client need to configure
	 * the server setup information.
	 * @return list of validation results.
	 * @throws ServiceRuntimeException 
	 */
    @Override
    List<ServiceValidationResults> validate(DataflowVersionDefinition dataflowVersion, boolean isServer)
    	throws ServiceRuntimeException;
}
