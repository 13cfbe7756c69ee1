package com.pb.spectrum.platform.server.runtime.api.service;

/** Runs a service request and returns its response. */
public interface ServiceGateway {
    ServiceResponse process(ServiceRequest request) throws ServiceGatewayException;
}
