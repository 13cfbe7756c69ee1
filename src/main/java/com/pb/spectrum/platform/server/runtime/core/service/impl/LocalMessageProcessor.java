/*
 * Adapts the local ServiceRuntimeManager to the ServiceGateway interface so that ServiceRouter can
 * treat local and remote processing alike. Requests are passed straight to the manager, and every
 * failure leaves this class as a ServiceGatewayException.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.service.UnauthorizedAccessException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.AccessDeniedException;

public class LocalMessageProcessor implements ServiceGateway
{
	private final static Log log = LogFactory.getLog(LocalMessageProcessor.class);

    private ServiceRuntimeManager serviceRuntimeManager;

	public LocalMessageProcessor(ServiceRuntimeManager runtimeManager)
    {
        this.serviceRuntimeManager = runtimeManager;
	}

	@Override
	public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException
	{
	    // The guard skips building the log string when debug logging is off.
	    if(log.isDebugEnabled()) {
	        log.debug("Processing Message locally: service=" + request.getServiceName());
	    }
		
        try {
            return serviceRuntimeManager.process(request);
        } catch(AccessDeniedException ade) {
            // An authorization failure is logged as a warning with the service and user; the
            // original exception goes only to the debug log.
            log.warn("Access denied. service=" + request.getServiceName() + ", user=" + SecurityHelper.getLoggedInUsername());
            log.debug(ade);
            // Callers receive a ServiceGatewayException wrapping UnauthorizedAccessException,
            // without the detail of the denial.
            throw new ServiceGatewayException(new UnauthorizedAccessException());
        } catch(Exception e) {
            // All other exceptions, including runtime ones, are wrapped so that callers only ever
            // catch ServiceGatewayException.
            throw new ServiceGatewayException(e);
        }
    }
}
