/*
 * Exposes REST endpoints under /monitor for reading and changing the set of flow names included in
 * monitoring, held by MonitorConfigurationManager. Enabling a name first checks it against the
 * service configuration and the list of exposed jobs, while disabling removes it without any
 * check. Each change reads the current set, edits it and writes it back through
 * setIncludedFlowNames. The three manager setters must be called before the endpoints are used.
 */
package com.pb.spectrum.platform.server.config.rest.managers.monitor;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.core.job.JobConfigurationManager;
import com.pb.spectrum.platform.server.config.core.monitors.MonitorConfigurationManager;
import com.pb.spectrum.platform.server.config.core.service.ServiceConfigurationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Manager
@Path("/monitor")
public class MonitorConfigurationJAXRSService {
    private MonitorConfigurationManager monitorConfigurationManager;
    private JobConfigurationManager jobConfigurationManager;
    private ServiceConfigurationManager serviceConfigurationManager;

    public void setMonitorConfigurationManager(MonitorConfigurationManager monitorConfigurationManager) {
        this.monitorConfigurationManager = monitorConfigurationManager;
    }

    public void setJobConfigurationManager(JobConfigurationManager jobConfigurationManager) {
        this.jobConfigurationManager = jobConfigurationManager;
    }

    public void setServiceConfigurationManager(ServiceConfigurationManager serviceConfigurationManager) {
        this.serviceConfigurationManager = serviceConfigurationManager;
    }

    @Path("/dataflows")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> getIncludedFlows() {
        // Copies the set into a list for the JSON response, so the order follows the set's
        // iteration order.
        return new ArrayList<String>(monitorConfigurationManager.getIncludedFlowNames());
    }

    @Path("/dataflows/{dataflow}/enabled")
    @Consumes("text/plain")
    @PUT
    public Response enableMonitor(@PathParam("dataflow") String dataflowName, boolean enabled) throws Exception {

        Response response = null;
        Set<String> includedFlows = monitorConfigurationManager.getIncludedFlowNames();

        if(enabled) {
            if (isService(dataflowName) || isJob(dataflowName)) {
                includedFlows.add(dataflowName);
            } else {
                // An unknown name gets 404, yet the unchanged set is still written back below.
                response = Response.status(Status.NOT_FOUND).build();
            }
        } else {
           // Disabling a name that is not in the set leaves the set unchanged and still returns
           // 200.
           includedFlows.remove(dataflowName);
        }

        monitorConfigurationManager.setIncludedFlowNames(includedFlows);

        return response == null? Response.ok().build() : response;
    }

    private boolean isService(String dataflowName) {

        boolean isService = false;

        try {
            // Only a ServiceNotFoundConfigurationException marks the name as not a service; any
            // unchecked exception from getService propagates to the caller.
            serviceConfigurationManager.getService(dataflowName);
            isService = true;
        } catch (ServiceNotFoundConfigurationException e) {
            // not a service
        }

        return isService;
    }

    private boolean isJob(String dataflowName) {

        boolean isJob = false;

        try {
            // Any failure while listing exposed jobs yields false, so when enabling, such an error
            // reaches the caller as 404 unless the name is a service.
            Set<String> jobNames = new HashSet<String>(jobConfigurationManager.listExposedJobs());
            isJob = jobNames.contains(dataflowName);
        } catch (Exception e) {
            // treated as not a job
        }

        return isJob;
    }
}
