package com.pb.spectrum.platform.server.config.rest.managers.service;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.api.KeyValue;
import com.pb.spectrum.platform.server.common.api.LocalizedErrorInfo;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.webview.RemoteServer;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.service.ServiceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.config.rest.managers.service.option.ServiceOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spectrum WebSDK uses this class to manage options and remote servers of services
 */
@Path("/services")
@Manager
public class ServiceConfigurationWebSDKJAXRSService {
    private static final Logger log = LoggerFactory.getLogger(ServiceConfigurationWebSDKJAXRSService.class);
    public static final String SERVICE_NAME= "serviceName";
    public static final String OPTION_NAME = "optionName";
    public static final String OPTION_VALUE = "optionValue";

    private StageConfigurationManager stageConfigurationManager;
    private ServiceConfigurationManager serviceConfigurationManager;
    private ProductResourceConfigurationManager productResourceConfigurationManager;

    public void setStageConfigurationManager(StageConfigurationManager stageConfigurationManager) {
        this.stageConfigurationManager = stageConfigurationManager;
    }

    public void setServiceConfigurationManager(ServiceConfigurationManager serviceConfigurationManager) {
        this.serviceConfigurationManager = serviceConfigurationManager;
    }

    public void setProductResourceConfigurationManager(ProductResourceConfigurationManager productResourceConfigurationManager) {
        this.productResourceConfigurationManager = productResourceConfigurationManager;
    }

    /**
     * Get all options for a service running on this instance of the server.
     *
     * @param serviceName
     * @return options with their current values, the selected remote server and the available remote servers
     */
    @GET
    @Path("/{serviceName}")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceOptions getServiceConfiguration(@PathParam(SERVICE_NAME) String serviceName){
            StageMetadata stage = stageConfigurationManager.getStage(serviceName);
            if(stage==null){
                throw new WebApplicationException("Service not found: " + serviceName, Response.Status.NOT_FOUND);
            }

            /*
             * Get all available options.
             */
            Map<String, String> options = new HashMap<String, String>(getDefaultOptionValues(stage.getStageInterface()));

            /*
             * Update with any current settings.
             */
            try {
                ServiceConfiguration serviceConfiguration = serviceConfigurationManager.getService(serviceName);
                options.putAll(serviceConfiguration.getOptionDefaults());
                String remoteServerId = serviceConfiguration.getServerId();
                Set<ServerDefinition> serverDefinitions = this.stageConfigurationManager.getStageServers(serviceName);
                List<RemoteServer> remoteServers = serverDefinitions.stream().map(server-> new RemoteServer(server.getId(), server.getName())).collect(Collectors.toList());

                return new ServiceOptions(options, remoteServerId,remoteServers);
            } catch(ServiceNotFoundConfigurationException e){
                log.error("Error getServiceConfiguration", e);
                Map<String, Object> params = LocalizedErrorInfo.params(new KeyValue(SERVICE_NAME, serviceName));
                throw new SpectrumWebApplicationException(e, new LocalizedErrorInfo("Unable to find service", "pb.service.options.serviceNotFound",
                        params), Response.Status.NOT_FOUND.getStatusCode());
            }
    }

    /**
     * Replaces Service Options and Server ID of specified service running on this instance of the server.
     *
     * @param serviceName
     * @param serviceOptions hashmap of Options
     */
    @PUT
    @Path("/{serviceName}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void setServiceConfiguration(@PathParam(SERVICE_NAME) String serviceName, ServiceOptions serviceOptions) {

        StageMetadata stageDescriptor = stageConfigurationManager.getStage(serviceName);

        if(stageDescriptor==null){
            throw new SpectrumWebApplicationException("Unable to find service: " + serviceName, "pb.service.options.serviceNotFound",
                    Response.Status.NOT_FOUND.getStatusCode(), new KeyValue(SERVICE_NAME, serviceName));
        }


        try { //Update ServiceConfiguration and save
            ServiceConfiguration serviceConfiguration = serviceConfigurationManager.getService(serviceName);


            //Get the StageInterface from the StageDescriptor
            StageInterface stageInterface = stageDescriptor.getStageInterface();

            //Map is mutable so changes to it save to config
            Map<String, String> options = serviceConfiguration.getAttributes();
            // iterate through all serviceOptions
            for (Map.Entry<String, String> serviceOption : serviceOptions.getOptions().entrySet()) {
                // get option name
                String optionName = serviceOption.getKey();
                // and option value
                String optionValue = serviceOption.getValue();
                // determine if optionName is valid and optionValue is legal
                validateOption(stageInterface, optionName, optionValue);
                options.put(optionName, optionValue);
            }
            serviceConfiguration.setServerId(serviceOptions.getRemoteServerId());
            serviceConfigurationManager.addOrUpdateService(serviceConfiguration);

        } catch (ServiceConfigurationException e) {
            log.error("Error setServiceConfiguration", e);
            throw new SpectrumWebApplicationException(e, new LocalizedErrorInfo(e.getMessage()));
        }
    }

    /**
     * Get all options for a service running on this instance of the server.
     *
     * @param serviceName
     * @return options with their current values
     */
    @GET
    @Path("/{serviceName}/options")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ServiceOptionValue> listServiceOptions(@PathParam("serviceName") String serviceName){

        try {
            StageMetadata stage = stageConfigurationManager.getStage(serviceName);
            if(stage==null){
                throw new WebApplicationException("Service not found: " + serviceName, Response.Status.NOT_FOUND);
            }

            ServiceConfiguration serviceConfiguration = serviceConfigurationManager.getService(serviceName);

            List<ServiceOptionValue> options = new ArrayList<>();


            for(Option option : stage.getStageInterface().getOptions()){
                option = this.setLegalValues(option);
                options.add(new ServiceOptionValue(option, serviceConfiguration.getOptionDefaults().get(option.getName())));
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
     * Replaces Service Options of specified service running on this instance of the server.
     *
     * @param serviceName
     * @param serviceOptions list of Options with their values
     */
    @PUT
    @Path("/{serviceName}/options")
    public void setServiceOptions(@PathParam(SERVICE_NAME) String serviceName, List<ServiceOptionValue> serviceOptions) {

        StageMetadata stageDescriptor = stageConfigurationManager.getStage(serviceName);

        if(stageDescriptor==null){
            throw new SpectrumWebApplicationException("Unable to find service: " + serviceName, "pb.service.options.serviceNotFound",
            Response.Status.NOT_FOUND.getStatusCode(), new KeyValue(SERVICE_NAME, serviceName));
        }


        try { //Update ServiceConfiguration and save
            ServiceConfiguration serviceConfiguration = serviceConfigurationManager.getService(serviceName);


            //Get the StageInterface from the StageDescriptor
            StageInterface stageInterface = stageDescriptor.getStageInterface();

            //Map is mutable so changes to it save to config
            Map<String, String> options = serviceConfiguration.getAttributes();
            // iterate through all serviceOptions
            for (ServiceOptionValue serviceOption : serviceOptions) {
                // determine if optionName is valid and optionValue is legal
                validateOption(stageInterface, serviceOption.getOption().getName(), serviceOption.getCurrentValue());
                options.put(serviceOption.getOption().getName(), serviceOption.getCurrentValue());
            }
            serviceConfigurationManager.addOrUpdateService(serviceConfiguration);

        } catch (ServiceConfigurationException e) {
            log.error("Error setServiceOptions", e);
            throw new SpectrumWebApplicationException(e, new LocalizedErrorInfo(e.getMessage()));
        }
    }

    /**
     * Retrieve service stage metadata schema
     *
     * @param serviceName
     * @return Schema
     */
    @GET
    @Path("/{serviceName}/inputschema")
    @Produces(MediaType.APPLICATION_JSON)
    public Schema getStageInterface(@PathParam(SERVICE_NAME) String serviceName) {
        try {
            StageMetadata stageDescriptor = stageConfigurationManager.getStage(serviceName);

            if (stageDescriptor == null) {
                throw new SpectrumWebApplicationException("Unable to find service: " + serviceName,
                        "pb.service.options.serviceNotFound", Response.Status.NOT_FOUND.getStatusCode(),
                        new KeyValue(SERVICE_NAME, serviceName));
            }
            //Get the StageInterface from the StageDescriptor
            StageInterface stageInterface = stageDescriptor.getStageInterface();

            //Get input port schema from the StageInterface
            if(stageInterface != null && stageInterface.getInputPorts()!=null && stageInterface.getInputPorts().size()>0) {
                return stageInterface.getInputPorts().get(0).getSchema();
            } else { // no input port to take the schema from
                throw new SpectrumWebApplicationException("Unable to find schema for service: " + serviceName,
                        "pb.service.options.schemaNotFound", Response.Status.NOT_FOUND.getStatusCode(),
                        new KeyValue(SERVICE_NAME, serviceName));
            }
        } catch (SpectrumWebApplicationException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error getStageInterface", e);
            throw new SpectrumWebApplicationException(e, new LocalizedErrorInfo(e.getMessage()));
        }
    }

    /**
     * Determine if the supplied name is valid and that the supplied value is considered a legal value.
     * If the option does not contain a list of legal values then the currentValue can be anything.
     * If the option has an entry in LegalValues and is not multiselect then the supplied value <b>must</b> be
     * contained in that list of legal values, otherwise an exception is thrown.
     *
     * @param stageInterface
     * @param name of the option to verify
     * @param value of the option
     * @throws SpectrumWebApplicationException with Response.Status.NOT_ACCEPTABLE if the option <code>name</code> does not exist
     * or if it is not a valid value.
     */
    private void validateOption(StageInterface stageInterface, String name, String value){
        //Determine if option exits. If not then throw exception
        Option foundOption = null;
        for(Option option: stageInterface.getOptions()){
            if (option.getName().equals(name)) {
                foundOption = option;
                break;
            }
        }
        if (foundOption == null) {
            Map<String, Object> params = LocalizedErrorInfo.params(new KeyValue(OPTION_NAME, name));
            throw new SpectrumWebApplicationException(new LocalizedErrorInfo("Unable to find option: " + name,
                    "pb.service.options.optionNotFound", params),
                    Response.Status.NOT_ACCEPTABLE.getStatusCode());
        }

        //Determine is option has legal value list and if the new  value exists.  If not throw exception
        if(foundOption.getLegalValues().size()>0) {
            Set<String> legalValues = foundOption.getLegalValues().stream().map(LegalValue::getValue).collect(Collectors.toSet());
            if(!legalValues.contains(value) && !foundOption.isMultiselect()){
                throw new SpectrumWebApplicationException("Illegal option value: " + name + "=" + value, "pb.services.options.server.invalidOptionValue",
                        Response.Status.NOT_ACCEPTABLE.getStatusCode(), new KeyValue(OPTION_NAME, name), new KeyValue(OPTION_VALUE, value));
            }
        }
        return;
    }

    /**
     * Replace the legal values of an option bound to a product module with the names of
     * that module's product resource configurations.
     * @param option from Stage
     * @return Option with legal values
     */
    private Option setLegalValues(Option option) throws Exception {
        if (option.getProduct() != null && option.getModule() != null) {
            option.getLegalValues().clear();
            productResourceConfigurationManager.listProductResourceConfigurations(option.getProduct(), option.getModule())
                    .forEach(cf ->
                            option.addLegalValue(new LegalValue(cf.getId().getName(), cf.getId().getName(), cf.getId().getName()))
                    );
            return option;
        } else {
            return option;
        }
    }

    /**
     * Returns the collection of default values.
     * @param stageInterface
     * @return map of option names to their default values
     */
    private Map<String, String> getDefaultOptionValues(StageInterface stageInterface) {
        Map<String, String> defaultValues = new HashMap<String, String>();
        if (stageInterface != null && stageInterface.getOptions() != null) {
            for (Option option : stageInterface.getOptions()) {
                defaultValues.put(option.getName(), option.getDefaultValue());
            }
        }
        return defaultValues;
    }
}
