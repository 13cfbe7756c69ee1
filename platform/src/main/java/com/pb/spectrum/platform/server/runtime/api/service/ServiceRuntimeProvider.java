package com.pb.spectrum.platform.server.runtime.api.service;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.List;

/** Runs service requests on the registered services. */
public interface ServiceRuntimeProvider {
    ServiceResponse process(ServiceRequest request) throws ServiceRuntimeException;

    /** Validates the services a dataflow would expose. */
    List<ServiceValidationResults> validate(DataflowVersionDefinition dataflowVersion, boolean skipValidationIfNotEnabled)
            throws ServiceRuntimeException;
}
