package com.g1.dcg.gateway;

import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;

/** The entry point outside clients (web services, the socket gateway) send service requests to. */
public interface Gateway extends ServiceGateway {
}
