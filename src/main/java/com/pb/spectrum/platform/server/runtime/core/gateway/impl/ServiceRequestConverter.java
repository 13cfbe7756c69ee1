package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import java.util.Map;

import com.g1.dcg.message.Message;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;

/**
 * Turns a service request into the message the remote message protocol sends: its context
 * values, with the service name under service.name, its options and its rows.
 */
public final class ServiceRequestConverter {

    public static final String SERVICE_NAME = "service.name";

    private ServiceRequestConverter() {
    }

    public static Message convert(ServiceRequest request) {
        ServiceMessage message = new ServiceMessage();
        for (Map.Entry<String, Object> e : request.getContext().entrySet()) {
            if (e.getValue() != null) {
                message.putContext(e.getKey(), e.getValue().toString());
            }
        }
        if (request.getServiceName() != null) {
            message.putContext(SERVICE_NAME, request.getServiceName());
        }
        if (request.getOptions() != null) {
            message.getOptions().putAll(request.getOptions());
        }
        if (request.getDataMaps() != null) {
            message.getRows().addAll(request.getDataMaps());
        }
        return message;
    }
}
