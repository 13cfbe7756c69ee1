package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import com.g1.dcg.gateway.Gateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * The gateway outside clients reach (the socket gateway, web services). ServiceProcessAspect signs
 * the caller in around process; the request then goes to the service router.
 */
public class DefaultGateway implements Gateway {
    private ServiceGateway serviceRouter;

    public void setServiceRouter(ServiceGateway serviceRouter) {
        this.serviceRouter = serviceRouter;
    }

    @Override
    public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException {
        return serviceRouter.process(request);
    }
}
