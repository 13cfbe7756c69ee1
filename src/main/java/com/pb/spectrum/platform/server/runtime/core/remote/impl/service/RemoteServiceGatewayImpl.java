/*
 * Passes every request unchanged to a gateway supplied through setServiceGateway. That setter must
 * run before process, because the field starts out null.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.service;

import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * The <code>RemoteServiceGatewayImpl</code> is an implementation of the <code>ServiceGateway</code> interface
 * that passes service requests on to the configured <code>ServiceGateway</code>.
 * 
 */
public class RemoteServiceGatewayImpl implements ServiceGateway {
	private ServiceGateway serviceGateway;

	public void setServiceGateway(ServiceGateway serviceGateway) {
		this.serviceGateway = serviceGateway;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException {
		// Responses and exceptions from the delegate are returned or thrown as they are, without
		// wrapping.
		return serviceGateway.process(request);
	}
}
