/*
 * Serves REST endpoints under /services that list the stages marked as services, describe one such
 * service with per-server defaults, and run a service with posted input. Listing and description
 * merge two sources, matched by name: stage metadata from the stage descriptor provider and stored
 * service configurations from the configuration provider. Execution is handed whole to the service
 * executor. All four collaborators are injected through setters and stay null until set. start
 * must run after the object mapper is set so that FieldType values inside descriptors can be
 * written as JSON. Each endpoint turns an AccessDeniedException into a 401 and wraps any other
 * failure.
 */
package com.pb.spectrum.platform.server.config.rest.managers.productapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.manager.ProductAPI;
import com.g1.dcg.stage.metadata.FieldType;
import com.pb.spectrum.platform.server.common.api.KeyValue;
import com.pb.spectrum.platform.server.common.api.LocalizedErrorInfo;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.ServerStageDefaults;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptor;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.config.rest.managers.productapi.marshal.FieldTypeMixin;
import com.pb.spectrum.platform.server.config.rest.managers.service.ProductServiceExecutionData;
import com.pb.spectrum.platform.server.config.rest.managers.service.RestfulServiceData;
import com.pb.spectrum.platform.server.config.rest.managers.service.RestfulServiceDescriptor;
import com.pb.spectrum.platform.server.config.rest.managers.service.ServiceExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;

@ProductAPI
@Path("/services")
public class ServiceProductServiceJAXRSService {
    private static final Logger log = LoggerFactory.getLogger(ServiceProductServiceJAXRSService.class);
    /**
     * Message key given to LocalizedErrorInfo, together with the exception text, whenever an
     * AccessDeniedException is turned into a 401 response.
     */
    private static final String ACCESS_DENIED = "pb.auth.accessDenied";

    private StageDescriptorProvider stageDescriptorProvider;
    private ServiceConfigurationProvider serviceConfigurationProvider;
    private ObjectMapper objectMapper;
    private ServiceExecutor serviceExecutor;

    public void setStageDescriptorProvider(StageDescriptorProvider stageDescriptorProvider) {
        this.stageDescriptorProvider = stageDescriptorProvider;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public void setServiceConfigurationProvider(ServiceConfigurationProvider provider) {
        this.serviceConfigurationProvider = provider;
    }

    public void setServiceExecutor(ServiceExecutor executor) {
        this.serviceExecutor = executor;
    }

    /**
     * Registering the mixin changes how the shared mapper writes every FieldType; calling this
     * before setObjectMapper throws a NullPointerException.
     */
    public void start() {
        // This is needed so the server can turn FieldTypes into JSON.
        objectMapper.addMixIn(FieldType.class, FieldTypeMixin.class);
    }

    /**
     * Get a collection of all Services that are defined, sorted by name.
     * This call always only returns 1 Service for a Stage.
     *
     * @return collection of Services that are defined.
     */
    @GET
    @Produces("application/json")
    public Collection<RestfulServiceDescriptor> getServices() {
        Collection<RestfulServiceDescriptor> results;

        try {
            // Indexes configurations by name so each service stage can be matched in one lookup;
            // if two configurations share a name, the later one in the listing wins.
            Map<String, ServiceConfiguration> serviceConfigurationMap = new HashMap<String, ServiceConfiguration>();
            results = new ArrayList<RestfulServiceDescriptor>();

            for (ServiceConfiguration serviceConfiguration : serviceConfigurationProvider.listServices())
                serviceConfigurationMap.put(serviceConfiguration.getName(), serviceConfiguration);

            Collection<StageMetadata> stageDescriptors = stageDescriptorProvider.getStages();
            // Non-service stages are skipped, and each remaining stage adds exactly one
            // descriptor. The map is keyed by configuration name and looked up with the stage
            // name, so a hit returns the same string as the stage name: a stage named "A" is
            // listed as "A" whether or not it has a stored configuration.
            stageDescriptors.stream().filter(StageMetadata::isService).forEach(stageDescriptor -> {
                ServiceConfiguration serviceConfiguration1 = serviceConfigurationMap.get(stageDescriptor.getName());
                results.add(new RestfulServiceDescriptor(serviceConfiguration1 != null ? serviceConfiguration1.getName() : stageDescriptor.getName()));
            });
            // The raw List cast works because results was created as an ArrayList. Sorting runs
            // after every stage is added, so the client gets one list ordered by name.
            Collections.sort((List) results, RestfulServiceDescriptor.nameComparator);

        } catch (AccessDeniedException ade) {
            log.error("Error getServices", ade);
            LocalizedErrorInfo error = new LocalizedErrorInfo(ade.getMessage(), ACCESS_DENIED);
            throw new SpectrumWebApplicationException(ade, error, Response.Status.UNAUTHORIZED.getStatusCode());
        } catch (Throwable t) {
            log.error("Error getServices", t);
            throw new SpectrumWebApplicationException(new SpectrumLocalizedException(t));
        }
        return results;
    }

    /**
     * Gets a service descriptor/metadata for the given service.
     *
     * @param serviceName the name of the service.
     * @return StageDescriptor instance for the service.
     */
    @GET
    @Path("/{serviceName}")
    @Produces("application/json")
    @Consumes("application/json")
    public StageDescriptor getServiceMetadata(@PathParam("serviceName") String serviceName) {
        try {
            StageMetadata stageMetadata;
            stageMetadata = stageDescriptorProvider.getStage(serviceName);
            // A missing name and a stage that is not a service both return null, which JAX-RS
            // sends as 204 No Content rather than as an error.
            if (stageMetadata == null) {
                log.warn("No stage with name " + serviceName + " available.");
                return null;
            }

            if (!stageMetadata.isService()) {
                log.warn("Stage with name " + serviceName + " is not a service.");
                return null;
            }

            StageDescriptor stageDescriptor = new StageDescriptor(stageMetadata);

            ServiceConfiguration serviceConfig = null;
            // A service without a stored configuration is not an error here: serviceConfig stays
            // null, and the server defaults below carry no option values.
            try {
                serviceConfig = serviceConfigurationProvider.getService(serviceName);
            } catch (ServiceNotFoundConfigurationException e) {
            }

            // Builds one ServerStageDefaults per server hosting the stage. When a configuration
            // exists, the same attribute map is applied to every server's defaults, so two servers
            // both show the configured options.
            for (ServerDefinition server : stageDescriptorProvider.getStageServers(serviceName)) {
                ServerStageDefaults defaults = new ServerStageDefaults(server);
                if (serviceConfig != null) {
                    defaults.setOptionValues(serviceConfig.getAttributes());
                }
                stageDescriptor.addServerStageDefaults(defaults);
            }

            return stageDescriptor;
        } catch (AccessDeniedException ade) {
            log.error("Error getServiceMetadata", ade);
            LocalizedErrorInfo error = new LocalizedErrorInfo(ade.getMessage(), ACCESS_DENIED);
            throw new SpectrumWebApplicationException(ade, error, Response.Status.UNAUTHORIZED.getStatusCode());
        } catch (Throwable t) {
            log.error("Error getServiceMetadata", t);
            throw new SpectrumWebApplicationException(new SpectrumLocalizedException(t));
        }
    }

    /**
     * Executes the given service.
     *
     * @param serviceName the name of the service.
     * @param data        the service data containing inputs and result values.
     * @return RestfulServiceData for the requested Service.
     */
    @POST
    @Path("/{serviceName}/execute")
    @Produces("application/json")
    @Consumes("application/json")
    public RestfulServiceData executeService(@PathParam("serviceName") String serviceName, ProductServiceExecutionData data) {
        try {
            // Inputs and results travel inside data. Any failure from the executor reaches the
            // same 401 or wrapped-error handling as the other endpoints.
            return serviceExecutor.executeService(serviceName, data, false);
        } catch (AccessDeniedException ade) {
            log.error("Error executeService", ade);
            // Unlike the other endpoints, this builds the error from the message and key directly,
            // with an empty KeyValue array, rather than from the exception object.
            throw new SpectrumWebApplicationException(ade.getMessage(), ACCESS_DENIED, Response.Status.UNAUTHORIZED.getStatusCode(), new KeyValue[0]);
        } catch (Throwable t) {
            log.error("Error executeService", t);
            throw new SpectrumWebApplicationException(new SpectrumLocalizedException(t));
        }
    }
}
