/*
 * A REST resource under /serviceoptions that lists services, lists one service's option defaults,
 * and sets one option. Stage metadata decides whether a name is a service and which options and
 * legal values it has, while the service configuration manager holds the stored configurations and
 * saves changes. Both managers are injected through setters and must be set before any request is
 * served.
 */
package com.pb.spectrum.platform.server.config.rest.managers.service;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.core.service.ServiceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.managers.service.option.ServiceOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the logger, the only instance state is the two injected managers.
 */
@Path("/serviceoptions")
@Manager
public class ServiceConfigurationJAXRSService {
    private static final Logger log = LoggerFactory.getLogger(ServiceConfigurationJAXRSService.class);

    /**
     * The source of stage metadata: which stages are services, their declared options, and each
     * option's legal values.
     */
    private StageConfigurationManager stageConfigurationManager;
    /**
     * Reads and saves stored service configurations, including their option values.
     */
    private ServiceConfigurationManager serviceConfigurationManager;

    public void setStageConfigurationManager(StageConfigurationManager stageConfigurationManager) {
        this.stageConfigurationManager = stageConfigurationManager;
    }

    public void setServiceConfigurationManager(ServiceConfigurationManager serviceConfigurationManager) {
        this.serviceConfigurationManager = serviceConfigurationManager;
    }

    /**
     * List the available services on this instance of the server.
     *
     * @return List
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<ServiceConfiguration> listServices(){

        // Any failure, including a manager that was never set, is logged and rethrown as a
        // WebApplicationException, which produces HTTP 500.
        try {

            //Filter and aggregate ServiceConfigurations and assign to proxy stage by name
            Map<String, ServiceConfiguration> serviceConfigurationMap = new HashMap<String, ServiceConfiguration>();
            // Keying by name means that a later configuration with the same name replaces an
            // earlier one.
            for(ServiceConfiguration serviceConfiguration: serviceConfigurationManager.listServices()){
                serviceConfigurationMap.put(serviceConfiguration.getName(), serviceConfiguration);
            }

            Collection<StageMetadata> stageDescriptors = stageConfigurationManager.getStages();

            //Return only stages that are services
            List<ServiceConfiguration> serviceConfigurations = new java.util.ArrayList<ServiceConfiguration>();
            for (StageMetadata stageDescriptor: stageDescriptors) {
                // A service is returned only when its stage is marked as a service and a stored
                // configuration exists for it; a configuration with no matching service stage is
                // dropped, and so is a service stage with no configuration.
                if(stageDescriptor.isService()){
                    ServiceConfiguration serviceConfiguration = serviceConfigurationMap.get(stageDescriptor.getName());
                    if (serviceConfiguration != null) {
                        serviceConfigurations.add(serviceConfiguration);
                    }
                }
            }
            // Sorting with the shared name comparator keeps the output order independent of
            // HashMap order and stage order.
            Collections.sort(serviceConfigurations, ServiceConfiguration.nameComparator);

            return serviceConfigurations;
        } catch (Exception e) {
            log.error("Error listServices", e);
            throw new WebApplicationException(e);
        }

    }

    /**
     * List the options and their values for a given service on this instance of the server.
     *
     * @param serviceName
     * @return options and their defaults
     */
    @GET
    @Path("/{serviceName}/options")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<ServiceOption> listServiceOptions(@PathParam("serviceName") String serviceName){

        try {
            // Looking up the stage first means an unknown name gives 404 before the configuration
            // is read.
            StageMetadata stage = stageConfigurationManager.getStage(serviceName);
            if(stage==null){
                throw new WebApplicationException("Service not found: " + serviceName, Response.Status.NOT_FOUND);
            }

            // If getService throws ServiceNotFoundConfigurationException, the catch below turns it
            // into 404.
            ServiceConfiguration serviceConfiguration = serviceConfigurationManager.getService(serviceName);

            Collection<ServiceOption> options = new ArrayList<>();

            // Builds one ServiceOption for each default-value key; the order follows the map's
            // iteration order.
            for(Map.Entry<String, String> entry : serviceConfiguration.getOptionDefaults().entrySet()){
                options.add(new ServiceOption(entry.getKey(), entry.getValue()));
            }


            return options;
        } catch (WebApplicationException e) {
            log.error("Error listServiceOptions", e);
            throw e;
        } catch(ServiceNotFoundConfigurationException e){
            log.error("Error listServiceOptions", e);
            throw new WebApplicationException("Service not found: " + serviceName, Response.Status.NOT_FOUND);
        }catch (Exception e) {
            log.error("Error listServiceOptions", e);
            throw new WebApplicationException(e);
        }

    }


    /**
     * Set an option for a service on this instance of the server.
     *
     * @param serviceName
     * @param optionName
     * @param optionValue
     * @return Response
     */
    @POST
    @Path("/{serviceName}/options/{optionName}")
    public Response setServiceOption(@PathParam("serviceName") String serviceName,
                                     @PathParam("optionName") String optionName,
                                     String optionValue ) {


        // Unlike the two list handlers, this method has no catch-all, so unexpected runtime errors
        // reach the JAX-RS runtime unchanged.
        StageMetadata stageDescriptor = stageConfigurationManager.getStage(serviceName);

        if (stageDescriptor == null) {
            // An unknown stage gives a 404 response with no body, unlike the 404s raised later
            // through exceptions.
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        /*
         * Validate the supplied option name
         */
        StageInterface stageInterface = stageDescriptor.getStageInterface();
        Option foundOption = null;
        for (Option option: stageInterface.getOptions()) {
            // Option names are matched exactly and case-sensitively, and the first match ends the
            // search.
            if (option.getName().equals(optionName)) {
                foundOption = option;
                break;
            }
        }
        if (foundOption == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        /*
         * If the option has legal values, validate the supplied value
         */
        if (foundOption.getLegalValues().size() > 0) {
            // The legal values are collected into a set for the membership test; an option with no
            // legal values accepts any value, including an empty body.
            Set<String> legalValues = new HashSet<String>();
            for (LegalValue legalValue: foundOption.getLegalValues()) {
                legalValues.add(legalValue.getValue());
            }
            if (! legalValues.contains(optionValue)) {
                // A value outside the legal values gives 406; for example, with legal values Y and
                // N, a body of "y" is rejected because matching is exact.
                return Response.status(Response.Status.NOT_ACCEPTABLE).build();
            }
        }


        //Get ServiceConfiguration
        ServiceConfiguration serviceConfiguration;
        try {
            serviceConfiguration = serviceConfigurationManager.getService(serviceName);
        } catch (ServiceNotFoundConfigurationException e) {
            // Stage metadata exists but no stored configuration does, so the request fails with
            // 404 and a message.
            throw new WebApplicationException("Unable to find service: " + serviceName, Response.Status.NOT_FOUND);
        }

        Map<String,String> options = serviceConfiguration.getAttributes();
        // Being declared in the stage metadata is not enough; the option must also already be a
        // key of the stored attributes, or the request gets 404.
        if(!options.containsKey(optionName)){
            throw new WebApplicationException("Unable to find service option: " + serviceName + "/" + optionName, Response.Status.NOT_FOUND);
        }

        //Update ServiceConfiguration and save
        try {
            // The value is put first and the configuration saved second; a save failure is logged
            // and becomes a 500.
            options.put(optionName, optionValue);
            serviceConfigurationManager.addOrUpdateService(serviceConfiguration);
            // Success returns an empty 200 response.
            return Response.ok().build();
        } catch (ServiceConfigurationException e) {
            log.error("Error setServiceOption", e);
            throw new WebApplicationException(e);
        }

    }


}
