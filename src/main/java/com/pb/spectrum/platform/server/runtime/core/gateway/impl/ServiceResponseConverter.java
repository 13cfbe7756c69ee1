package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import java.util.Map;

import com.g1.dcg.message.Message;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * Turns the message a remote service answered with into a service response: its rows, its
 * context values, and the error it reports under the context key error.
 */
public final class ServiceResponseConverter {

    public static final String ERROR = "error";

    private ServiceResponseConverter() {
    }

    public static ServiceResponse convert(Message message) {
        if (!(message instanceof ServiceMessage)) {
            throw new IllegalArgumentException("Unsupported service message: "
                    + (message == null ? "null" : message.getClass().getName()));
        }
        ServiceMessage serviceMessage = (ServiceMessage) message;
        ServiceResponse response = new ServiceResponse();
        response.setServiceName(serviceMessage.getContext(ServiceRequestConverter.SERVICE_NAME));
        for (Map.Entry<String, String> e : serviceMessage.getContextMap().entrySet()) {
            response.setContext(e.getKey(), e.getValue());
        }
        response.setError(serviceMessage.getContext(ERROR));
        response.getDataMaps().addAll(serviceMessage.getRows());
        return response;
    }
}
