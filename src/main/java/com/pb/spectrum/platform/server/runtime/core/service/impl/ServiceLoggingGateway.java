/*
 * Decorator around another ServiceGateway: it decides before the call whether the request is
 * logged, forwards it, then writes one log entry of success, failure and error counts whether the
 * call returned a response or threw.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.config.core.service.ServiceLoggingConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.monitors.MonitorRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceLoggingTransactionProviderImpl;

import java.util.Date;

/**
 * Passes service requests on and, while monitoring and service logging are on, counts their
 * records in the service transaction log (Status "F" is a failure). Preview runs are not logged.
 */
public class ServiceLoggingGateway implements ServiceGateway {

    private ServiceGateway serviceGateway;
    private MonitorRuntimeManager monitorRuntimeManager;
    private ServiceLoggingConfigurationManager serviceLoggingConfigurationManager;
    private ServiceLoggingTransactionProviderImpl serviceLoggingTransactionProvider;

    public void setServiceGateway(ServiceGateway serviceGateway) {
        this.serviceGateway = serviceGateway;
    }

    public void setMonitorRuntimeManager(MonitorRuntimeManager monitorRuntimeManager) {
        this.monitorRuntimeManager = monitorRuntimeManager;
    }

    public void setServiceLoggingConfigurationManager(ServiceLoggingConfigurationManager manager) {
        this.serviceLoggingConfigurationManager = manager;
    }

    public void setServiceLoggingTransactionProvider(ServiceLoggingTransactionProviderImpl provider) {
        this.serviceLoggingTransactionProvider = provider;
    }

    @Override
    public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException {
        String serviceName = request.getServiceName();
        // Logging needs both the global switch and a monitor for this service; a preview-run flag
        // in the context skips it, and Boolean.valueOf(null) is false, so a missing flag counts as
        // not preview.
        boolean logged = serviceLoggingConfigurationManager.isEnabled()
                && monitorRuntimeManager.isEnabled(MonitorType.ServiceRequest, serviceName)
                && !Boolean.valueOf(request.getContext("__!preview.run.mode!__"));
        String account = request.getContext("account.id", SecurityHelper.getLoggedInUsername());
        // Taken before the call, so the entry records when the request started rather than when it
        // finished.
        Date time = new Date();
        // Counts every input row as an error if the whole request fails, but at least 1, so 5 rows
        // give 5 while a null or empty row list still gives 1.
        long errors = Math.max(1, request.getDataMaps() == null ? 0 : request.getDataMaps().size());
        ServiceResponse response;
        try {
            response = serviceGateway.process(request);
        } catch (ServiceGatewayException | RuntimeException e) {
            if (logged) {
                serviceLoggingTransactionProvider.log(serviceName, account, time, 0, 0, errors);
            }
            throw e;
        }
        if (logged) {
            // A non-empty error string on the response is logged like a thrown exception, with all
            // input rows as errors.
            if (response.getError() != null && response.getError().length() > 0) {
                serviceLoggingTransactionProvider.log(serviceName, account, time, 0, 0, errors);
            } else {
                long failures = 0;
                for (DataMap row : response.getDataMaps()) {
                    if ("F".equals(row.get("Status"))) {
                        failures++;
                    }
                }
                // For example, 10 returned rows with 3 marked F log 7 successes, 3 failures and 0
                // errors.
                serviceLoggingTransactionProvider.log(serviceName, account, time, response.getDataMaps().size() - failures, failures, 0);
            }
        }
        return response;
    }
}
