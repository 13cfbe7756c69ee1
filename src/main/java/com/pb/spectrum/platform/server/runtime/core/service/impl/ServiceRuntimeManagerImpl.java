/*
 * Exposes stages flagged as services and runs service requests on pooled dataflow processes. A
 * StageRegisteredEvent for a service stage is turned into a ServiceConfiguration, merged with any
 * stored copy, and possibly stored. It also gets logging and ACL entries, fires a
 * ServiceRegisteredEvent and is handed to every ServiceListener. process() resolves the stage,
 * borrows a process from the service's pool, runs the rows and trims each result row to the
 * allowed output fields. serviceStatus is shared by both paths: registration creates a service's
 * counters and request handling updates them.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.client.ServerException;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationException;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage.DataflowStageRegistrationFactory;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.remote.impl.service.RemoteMessageProcessor;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceExposureException;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceListener;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceNotFoundException;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUpdateEvent;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.PooledDataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServiceDataflowPoolManager;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServicePool;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

@ManagedResource(objectName="com.pb.spectrum.platform.runtime:manager=ServiceRuntimeManager", description="Service Runtime Manager")
public class ServiceRuntimeManagerImpl implements EventListener, ServiceRuntimeManager 
{
	private final static Log log = LogFactory.getLog(ServiceRuntimeManager.class);
	
	private final static String OBJECT_TYPE = "Service";
	/**
	 * createService rejects this name in both the input and the output schema.
	 */
	private final static String RESERVED_FIELDNAME_USER_FIELDS = "user_fields";
	private final static MessageFormat RESERVED_FIELDNAME_FORMAT = new MessageFormat("Invalid use of reserved field name in {0} port {1}: {2}");
	
	
	private ServiceConfigurationProvider serviceConfigProvider;
	private LoggingConfigurationProvider loggingConfigProvider;
	private StageRuntimeManager stageRuntimeManager;
	private DataflowStageRegistrationFactory dataflowStageRegistrationFactory;
	private EventDispatcher eventDispatcher;
	private DataMapFactory dataMapFactory;
	private AclConfigurationProvider aclConfigurationProvider;
	/**
	 * A set, so registering the same listener twice keeps only one entry.
	 */
	private Collection<ServiceListener> serviceListeners = Collections.synchronizedSet(new HashSet<ServiceListener>());
	private ServiceDataflowPoolManager dataflowPoolManager;
	/**
	 * Only names registered through performRegister get counters; updates for any other name are
	 * ignored by ServiceRuntimeStatus.
	 */
	private ServiceRuntimeStatus serviceStatus = new ServiceRuntimeStatus();
	
	/**
	 * Used only by register, to reconcile option defaults with a stored configuration.
	 */
	private ServiceOptionMerger optionMerger = new ServiceOptionMerger();
	
	public void setServiceConfigurationProvider(ServiceConfigurationProvider configProvider) {
		this.serviceConfigProvider = configProvider;
	}
	
	public void setLoggingConfigurationProvider(LoggingConfigurationProvider configProvider) {
		this.loggingConfigProvider = configProvider;
	}
	
	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}
	
	public void setDataflowStageRegistrationFactory(DataflowStageRegistrationFactory factory) {
		this.dataflowStageRegistrationFactory = factory;
	}
	
	/**
	 * From this call on, stage events reach handleEvent, which uses the other injected providers
	 * and the stage manager.
	 */
	public void setEventDispatcher(EventDispatcher dispatcher) {
		this.eventDispatcher = dispatcher;
		this.eventDispatcher.registerListener(this, StageRegisteredEvent.class);
		this.eventDispatcher.registerListener(this, StageUnregisteredEvent.class);
	}

	public void setDataMapFactory(DataMapFactory dataMapFactory) {
		this.dataMapFactory = dataMapFactory;
	}
	
	public void setAclConfigurationProvider(AclConfigurationProvider provider) {
		this.aclConfigurationProvider = provider;
	}
	
	public void setDataflowPoolManager(ServiceDataflowPoolManager mgr) {
		this.dataflowPoolManager = mgr;
	}
	
	@SystemMethod
	public void start() {
		// Only listeners registered by this point are initialized; a listener added after start()
		// is never initialized here.
		for (ServiceListener serviceListener : new ArrayList<ServiceListener>(serviceListeners)) {
			serviceListener.initialize();
		}
		log.info("Started");
	}
	
	public void stop() {
		log.info("Stopped");
	}

	@ManagedAttribute(description="Service Statistics") 
	public Collection<ServiceStatistics> getServiceStatistics() {
		return serviceStatus.getStatistics();
	}
	
	@ManagedOperation(description="Resets the statistics for the specified service")
	@ManagedOperationParameter(name="serviceName", description="Name of Service")
	public void resetServiceStatistics(String serviceName) {
		serviceStatus.reset(serviceName);
	}

	@Override
	@PreAuthorize("hasPermission(#request.serviceName, 'Platform.Service', 'EXECUTE')")
	public ServiceResponse process(ServiceRequest request) throws ServiceRuntimeException {
		
		Monitor monitor = MonitorFactory.start("ServiceRuntimeManager");
		
		String serviceName = request.getServiceName();
		
		// Services are looked up in the stage registry, not in the stored service configurations.
		StageRegistration stageReg = this.stageRuntimeManager.getRegisteredStage(serviceName);
		
		if (stageReg == null ) {
			throw new ServiceNotFoundException("No service found with name: " + serviceName);
		}
		
		Set<String> outputFieldNames = getOutputFieldNames(stageReg, request);
		
		// Can wait up to about 1.5 seconds for the pool to appear before throwing
		// ServiceNotFoundException.
		ServicePool servicePool = getPool(serviceName);
		
		// Boolean.valueOf gives false for null or any text other than "true" in any case, so a
		// missing key runs in REALTIME mode.
		boolean isPreview = Boolean.valueOf((String)request.getContext().get("__!preview.run.mode!__"));
		RunMode runMode = isPreview ? RunMode.INSPECTION : RunMode.REALTIME;
		
		boolean isRemote = RemoteMessageProcessor.isRemoteRequest(request);
		
		// Counted as queued before borrowing; serviceProcessExecuting decrements the queue once a
		// process is obtained.
		this.serviceStatus.serviceProcessRequested(request.getServiceName());
		
		PooledDataflowProcess childProcess = null;
		try {
			
			//get a pooled child process
			Monitor dataflowPoolBlockingMonitor = MonitorFactory.start("ServiceRuntimeManager.borrow." + serviceName);
			// The borrow may block until a pooled process is free; the monitor above times only
			// this wait.
			childProcess = (PooledDataflowProcess)servicePool.borrowObject();
			dataflowPoolBlockingMonitor.stop();
			
			this.serviceStatus.serviceProcessExecuting(serviceName);
			
			List<DataMap> resultRows = childProcess.execute((String)request.getContext().get("account.id"), 
					runMode, 
					request.getDataMaps(), 
					request.getOptions(),
					isRemote);
			
			// create our response
			ServiceResponse response = new ServiceResponse();
			response.setServiceName(request.getServiceName());
			// Each result row is copied with only the fields in outputFieldNames whose value is
			// non-null. Other fields, and null values, are dropped.
			for (DataMap data : resultRows) {
				
				DataMap newDataMap = dataMapFactory.create();
				for (String name : outputFieldNames) {
					Object value = data.get(name);
					if (value != null) {
						newDataMap.put(name, data.get(name));
					}
				}
				response.addDataMap(newDataMap);
			}
			
			return response;
			
		} catch (Exception e) {
			throw new ServiceRuntimeException(e);
		} finally {
			// Runs on success and failure alike, so every request that reached this try counts as
			// completed.
			this.serviceStatus.serviceProcessFinished(serviceName);
			if (childProcess != null)
				try {
					// A process is returned only if one was borrowed; a failed return is logged
					// and never replaces the response or the original exception.
					servicePool.returnObject(childProcess);
				} catch (Exception e) {
					log.error("Exception while returning object to pool", e);
				}
			if (monitor != null)
				monitor.stop();
		}
	}
	
	@Audit(
			event="Update",
			module="Platform",
			level=AuditLogger.Level.INFO,
			exceptionConvertsToError=true,
			objectId="#service.name",
			objectType=OBJECT_TYPE,
			tags={"Configuration"}
		)
	public void serviceUpdated(ServiceConfiguration service) throws ServiceRuntimeException {
		this.eventDispatcher.fireEvent(new ServiceUpdateEvent(service));
	}

	
	/**
	 * Removes the runtime exposure and the logging configuration. The stored service configuration
	 * is not deleted here.
	 */
	public void serviceRemoved(ServiceConfiguration service) throws ServiceRuntimeException {
		try {
			performUnregister(service);
			this.loggingConfigProvider.removeLoggingConfiguration("com.g1.dcg.component." + service.getName());
		} catch (ServiceExposureException | LoggingConfigurationException e) {
			throw new ServiceRuntimeException(e);
		}
	}
	
	@Override
    public void handleEvent(Event event) {
		try {
	        if (event instanceof StageRegisteredEvent) {
	
	        	StageRegistration registration = ((StageRegisteredEvent) event).getStageRegistration();
	        	boolean isUpdate = ((StageRegisteredEvent) event).isUpdate();
	        	
	            // Stages not flagged as services are ignored.
	            if (registration.getMetadata().isService()) {
	            	this.register(registration, isUpdate);
	            }
        	} else if (event instanceof StageUnregisteredEvent) {
    			StageUnregisteredEvent sue = (StageUnregisteredEvent) event;
    			// A deleted stage removes the stored service configuration. Any other
    			// unregistration only withdraws the runtime exposure and keeps the configuration.
    			if (sue.isDeleted()) {
    				this.serviceConfigProvider.removeService(sue.getName());
    			} else {
    				this.unregister(sue.getName());
    			}
        	}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
	

	@Override
	public void registerServiceListener(ServiceListener serviceListener) {
		this.serviceListeners.add(serviceListener);
	}
	
	@Override
	public void unregisterServiceListener(ServiceListener serviceListener) {
		this.serviceListeners.remove(serviceListener);
	}
	
	@Override
	public List<ServiceValidationResults> validate(DataflowVersionDefinition dataflowVersionDefinition, boolean skipValidationIfNotEnabled) throws ServiceRuntimeException {
		try
		{
			List<ServiceValidationResults> results = new ArrayList<ServiceValidationResults>();
			
			StageRegistration stageRegistration = dataflowStageRegistrationFactory.createStageRegistration(dataflowVersionDefinition);
		
			for (ServiceListener serviceListener : new ArrayList<ServiceListener>(serviceListeners)) {
				//Ensure that we only check against listeners that are enabled for this stage.
				if ( skipValidationIfNotEnabled && !serviceListener.isEnabled(stageRegistration) ) {
					continue;
				}
				
				List<ServiceValidationResults> serviceValidationResults = serviceListener.validate(stageRegistration);
				
				results.addAll(serviceValidationResults);
			}
			return results;
		} catch (ServiceExposureException e) {
			throw new ServiceRuntimeException(e);
		}
	}
	
	/**
	 * Makes three lookups and sleeps 500 ms after each miss, including the last, so a missing pool
	 * fails after about 1.5 s.
	 */
	private ServicePool getPool(String serviceName) {
		ServicePool servicePool = null;
		
		for (int x = 0; x < 3; x++) {
			servicePool = this.dataflowPoolManager.getPool(serviceName);
			if (servicePool != null) {
				break;
			}
			
			try {
				Thread.sleep(500); //wait a bit for a dataflow pool to come online
			} catch (InterruptedException e) {
				// Restores the interrupt flag; later sleeps then throw at once, so the remaining
				// attempts run without delay.
				Thread.currentThread().interrupt();
			}
		}
		
		if (servicePool == null) {
			throw new ServiceNotFoundException("No service pool found with name: " + serviceName);
		}
		
		return servicePool;
	}
	
	/**
	 * Only the first input and first output port are read; createService rejects service stages
	 * with any other number of ports.
	 */
	private Set<String> getOutputFieldNames(StageRegistration stage, ServiceRequest request)
	{
		Set<String> fieldNames = new HashSet<String>();
		
		//get list of input fields
		Port inputPort = stage.getMetadata().getStageInterface().getInputPorts().get(0);
		Set<String> inputFieldNames = inputPort.getSchema().getFieldNames();
		
		//get list of output fields
		Port outputPort = stage.getMetadata().getStageInterface().getOutputPorts().get(0);
		Set<String> outputFieldNames = outputPort.getSchema().getFieldNames();
		
		//keep requested columns, except those that are input-only fields
		for (String name : request.getColumnNames()) {
			// A requested column is kept unless it is an input-only field. Example: columns {id,
			// name, zip}, input {id, zip}, output {city}: id and zip are dropped, name is kept,
			// and city is added, giving {name, city}.
			if (outputFieldNames.contains(name) || !inputFieldNames.contains(name)) {
				fieldNames.add(name);
			}
		}
		
		fieldNames.addAll(outputFieldNames); //add new output fields
		
		return fieldNames;
	}
	
	

	
	/**
	 * isUpdate comes from the StageRegisteredEvent and controls both persistence and listener
	 * re-registration in performRegister.
	 */
	private void register(StageRegistration registration, boolean isUpdate) throws Exception {
		
		if (registration == null) {
			throw new IllegalArgumentException("Service specification cannot be null");
		}

		if (log.isDebugEnabled()) {
			log.debug("Registering service " + registration.getMetadata().getName());
		}
		
		ServiceConfiguration service = createService(registration);
		
		// The server id is copied from the stage registration onto the new configuration.
		service.setServerId(registration.getConfiguration().getServer().getId());
		
		boolean modified = false;
		boolean serviceExists = false;
		try {
			ServiceConfiguration persistedService = serviceConfigProvider.getService(service.getName());
			//If the code above throws a ServiceNotFoundConfigurationException, then we can't merge any options below.
			serviceExists = true;
			// The merge result only controls the log message below; the configuration passed on is
			// the service object after merging.
			modified = optionMerger.merge(registration.getMetadata().getStageInterface().getOptions(), service, persistedService);
		} catch ( ServiceNotFoundConfigurationException e ) {
			log.debug("Service not found: " + registration.getMetadata().getName(), e);
		}
		
		if (modified)  {
			log.info("Service deployment change detected - configuration updated (Service: " + service.getName() + ")");
		}

		this.performRegister(service, registration, serviceExists, isUpdate); 
	}
	

	

    /**
     * If no stored configuration exists, service stays null and performUnregister does nothing.
     * Statistics and listener exposures for the name are then left as they are.
     */
    private void unregister(String serviceName) 
    throws ServiceConfigurationException, 
    	   ServiceExposureException, 
    	   LoggingConfigurationException
    {
		ServiceConfiguration service = null;
    	try {
    		service = this.serviceConfigProvider.getService(serviceName);
    	} catch (ServiceNotFoundConfigurationException e) {
    		log.debug("Service not found: " + serviceName, e);
    	}
    	this.performUnregister(service);
    }
    
    
    private void performRegister(ServiceConfiguration service, 
    		StageRegistration spec,
			boolean isExistingService, 
			boolean isUpdate)
	throws LoggingConfigurationException, 
		   ServiceConfigurationException 	
	{
		// The configuration is stored only when existence matches the update flag. A new service
		// on first registration is stored, and so is an existing service on update. An existing
		// service registered again without isUpdate keeps its stored copy, and a new service
		// flagged as update is not stored.
		if (isExistingService && isUpdate || (!isExistingService && !isUpdate)) {
			this.serviceConfigProvider.addOrUpdateService(service);
		}
		
	    // Logging and ACL entries are written on every registration, whatever the branch above
	    // chose.
	    this.loggingConfigProvider.addLoggingConfiguration(service.getName(), "com.g1.dcg.component." + service.getName());
		
		//add/modify ACL entry for the service
		this.aclConfigurationProvider.createAce("Platform.Service", service.getName());
		
		ServiceRegisteredEvent evt = new ServiceRegisteredEvent(service, spec.getConfiguration().getServer().isRemote());
	    this.eventDispatcher.fireEvent(evt);

	    // On update each listener first drops its old exposure. A listener that fails is logged
	    // and skipped, and the remaining listeners are still served.
	    for (ServiceListener serviceListener : new ArrayList<ServiceListener>(this.serviceListeners)) {
			try {
				if (isUpdate) {
					serviceListener.unregister(service.getName());
				}
				serviceListener.register(spec);
			} catch (ServiceExposureException e) {
				log.warn("Unable to expose service [" + service.getName() + "] as [" + serviceListener.getName() + "]: " + e.getMessage());
			}
		}
	    
	    // putIfAbsent in ServiceRuntimeStatus keeps existing counters when a service is registered
	    // again.
	    this.serviceStatus.register(service.getName());
	    
	    if ( log.isInfoEnabled() ) {
	    	log.debug("Service registered: " + service.getName());
	    }
	}

	private void performUnregister(ServiceConfiguration service)
	throws ServiceExposureException, 
		   LoggingConfigurationException
	{
	    // Null is accepted and means nothing to unregister.
	    if (service != null) {
			this.serviceStatus.unregister(service.getName());
			
	    	this.eventDispatcher.fireEvent(new ServiceUnregisteredEvent(service));
	    	
		    // Unlike performRegister, a listener failure here propagates and the remaining
		    // listeners are not called; statistics are already removed and the event already
		    // fired.
		    for (ServiceListener serviceListener: new ArrayList<ServiceListener>(this.serviceListeners)) {
		    	serviceListener.unregister(service.getName());
		    }
		    
	    }
	}
    
	
	/**
	 * Validates that the stage interface exists and has exactly one input and one output port,
	 * neither using the reserved field name. Its attributes are the option defaults. Example:
	 * options A (default "1") and B (default null) give attributes {A=1, B=null}.
	 */
	private ServiceConfiguration createService(StageRegistration registration)
			throws ServerException 
	{
		ServiceConfiguration service = new ServiceConfiguration();
		service.setName(registration.getMetadata().getName());
		if (registration.getMetadata().getStageInterface() != null) {
			
			StageInterface stageInterface = registration.getMetadata().getStageInterface();
			
			if (stageInterface.getInputPorts().size() != 1) {
				throw new ServerException("Invalid service specification for stage " + service.getName() + ".  Expects 1 input port but has " + stageInterface.getInputPorts().size());
			} else {
				Port port = stageInterface.getInputPorts().get(0);
					
				List<Field> fields = port.getSchema().getFields();
				for (Field field : fields) {
					if (field.getName().equals(RESERVED_FIELDNAME_USER_FIELDS)) {
						throw new ServerException(RESERVED_FIELDNAME_FORMAT.format(new String[] {"input", port.getLabel(), RESERVED_FIELDNAME_USER_FIELDS}));
					}
				}
				
				if (stageInterface.getOutputPorts().size() != 1) {
					throw new ServerException("Invalid service specification for stage " + service.getName() + ".  Expects 1 output port but has " + stageInterface.getOutputPorts().size());
				} else {
					Port port1 = stageInterface.getOutputPorts().get(0);
					List<Field> fields1 = port1.getSchema().getFields();
					for (Field field : fields1) {
						if (field.getName().equals(RESERVED_FIELDNAME_USER_FIELDS)) {
							throw new ServerException(RESERVED_FIELDNAME_FORMAT.format(new String[] {"output", port1.getLabel(), RESERVED_FIELDNAME_USER_FIELDS}));
						}
					}
					Map<String, String> attributes = new HashMap<String,String>();
					
					for (Option option : stageInterface.getOptions()) {
						// Options with the same name overwrite each other in the map, so the last
						// one wins.
						attributes.put(option.getName(), option.getDefaultValue());
					}

					service.setAttributes(attributes); 
				}
			}
		} else {
			throw new ServerException("ServiceSpecification must have a component interface specification");
		}
		return service;
	}

	
}
