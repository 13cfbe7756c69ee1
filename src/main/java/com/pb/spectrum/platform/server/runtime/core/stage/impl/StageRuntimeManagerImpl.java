/*
 * Keeps an in-memory registry of stages keyed by name, each mapped to its per-server
 * configurations, and mirrors changes to the stage configuration provider and the event
 * dispatcher. Registration runs under a factory lock. A repeat registration must keep the same
 * name and an equivalent interface unless it is an update, and it fires a registered event only
 * the first time or on update. Unregistering drops one server's entry and removes the whole stage,
 * with an unregistered event, only once no server is left. Lookups fall back to the local server,
 * and after stop, unregistration does nothing.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.impl;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.SettingsFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage.SubflowStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRegisteredException;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName="com.pb.spectrum.platform.runtime:manager=StageRuntimeManager", 
				 description="Stage Runtime Manager")
public class StageRuntimeManagerImpl implements StageRuntimeManager
{
	private static final Log log = LogFactory.getLog(StageRuntimeManager.class);
	/**
	 * Every register call asks the lock factory for a lock under this one key, so registrations
	 * are serialized against each other.
	 */
	private static final String STAGE_RUNTIME_MANAGER_REGISTER_KEY = "StageRuntimeManager.register";
	
	/**
	 * An entry exists only while at least one server configuration is mapped to it, because
	 * removing the last server also removes the entry.
	 */
	private Map<String, RegisteredStage> registeredStages;
	private RemoteServerConfigurationProvider serverConfigProvider;
	private StageConfigurationProvider stageConfigProvider;
	private EventDispatcher eventDispatcher;
	private SettingsFactory settingsFactory;
	private LockFactory lockFactory;
	private static List<Field> commonOutputFields = new ArrayList<Field>();
	/**
	 * Set by stop; once true, both unregister and unregisterAll return at once, while register
	 * still runs.
	 */
	private boolean closed;
	
	
	public StageRuntimeManagerImpl()
	{
		registeredStages = new HashMap<String, RegisteredStage>();
		
		
		// Builds the Status, Status.Code and Status.Description string fields that addCommonFields
		// puts on the output ports of service stages.
		Field field;
		field = new Field();
		field.setName("Status");
		field.setType(new ConcreteFieldType("string"));
		commonOutputFields.add(field);
		field = new Field();
		field.setName("Status.Code");
		field.setType(new ConcreteFieldType("string"));
		commonOutputFields.add(field);
		field = new Field();
		field.setName("Status.Description");
		field.setType(new ConcreteFieldType("string"));
		commonOutputFields.add(field);
		
	}
	
	public void start()
	{
		log.info("Started");
	}
	
	public void stop()
	{
		closed = true;
		log.info("Stopped");
	}

	public void setRemoteServerConfigurationProvider(RemoteServerConfigurationProvider configProvider)
	{
		serverConfigProvider = configProvider;
	}
	
	public void setEventDispatcher(EventDispatcher dispatcher)
	{
		eventDispatcher = dispatcher;
	}
	
	public void setStageConfigurationProvider(StageConfigurationProvider configProvider)
	{
		stageConfigProvider = configProvider;
	}
	
	public void setSettingsFactory(SettingsFactory factory)
	{
		this.settingsFactory = factory;
	}
	
	public void setLockFactory(LockFactory lockFactory)
	{
		this.lockFactory = lockFactory;
	}
	
	/**
	 * Gets the registered stage using the local server
	 * @param stageName
	 */
	@Override
	public StageRegistration getLocalRegisteredStage(String stageName)
	{
		// Passes the local server's id; if no remote server has that id, the lookup falls back to
		// the local server anyway.
		return getRegisteredStage(stageName,serverConfigProvider.getLocalServer().getId());
	}
	
	/**
	 * Gets the registered stage using the local server
	 * @param stageName
	 */
	@Override
	public StageRegistration getRegisteredStage(String stageName)
	{
		return getRegisteredStage(stageName, null);
	}
	
	/**
	 * Returns a stage registration object for the requested stage on the requested server.
	 * @param stageName
	 * @param serverId
	 * @return A stage registration object or null if can't be found
	 */
	@Override
	public StageRegistration getRegisteredStage(String stageName, String serverId)
	{
		StageRegistration registration = null;
		
		if(log.isTraceEnabled())
		{
			log.trace("Getting registered stage: " + stageName + " serverId=" + serverId);
		}
		
		// An unknown name gives null. A known name always gives a registration with metadata, but
		// its configuration stays unset when the stage is not on the chosen server.
		RegisteredStage registeredStage = registeredStages.get(stageName);
		
		if(registeredStage != null)
		{
			registration = new StageRegistration();
			registration.setMetadata(registeredStage.getMetadata());
			
			// find the requested registration, if not found use local
			ServerDefinition server = null;
			if(serverId != null)
			{
				server = serverConfigProvider.getRemoteServerById(serverId);
			}
			if(server == null)
			{
				server = serverConfigProvider.getLocalServer();
			}
		
			// make sure it's registered on the requested server
			if(registeredStage.isOnServer(server))
			{
				registration.setConfiguration(registeredStage.getConfiguration(server));
			}
			else
			{
				log.warn("Unable to find stage [" + stageName + "] on server [" + serverId + "]");
			}
		}
		
		return registration;
	}
	
	/**
	 * Returns all stage registrations for the local server
	 * @return A collection of stage registrations
	 */
	@Override
	@ManagedAttribute(description="Returns an array of stage registrations")
	public Collection<StageRegistration> getRegisteredStages()
	{
		List<StageRegistration> registeredStageList = new ArrayList<StageRegistration>();
		ServerDefinition localServer = serverConfigProvider.getLocalServer();
			
		for(RegisteredStage registeredStage : registeredStages.values())
		{
			StageMetadata metadata = registeredStage.getMetadata();
			StageRegistrationConfiguration config = registeredStage.getConfiguration(localServer);
			if(config == null)
			{
				// no configuration for this server, so return the first one
				config = registeredStage.getFirstConfiguration();
			}
			// A stage deployed only on remote servers is still listed, carrying one of the remote
			// configurations.
			registeredStageList.add(new StageRegistration(metadata, config));
		}

		return registeredStageList;
	}
	
	/**
	 * Gets whether the stage name is available.
	 * @param stageName The name of the stage to check for availability
	 * @return True if the stage name hasn't already been used
	 */
	@Override
	public boolean isStageNameAvailable(String stageName)
	{
		assert stageName != null: "stageName cannot be null";
		// Availability is checked by exact key, so names that differ only by surrounding
		// whitespace count as different here, unlike in descriptorsMatch, which trims.
		return !registeredStages.containsKey(stageName);
	}
	
	/**
	 * Unregister all stages associated with the server
	 * @param server
	 * @param deleted Deleted = true indicates the stage is being deleted from all servers
	 */
	@Override
	synchronized public void unregisterAll(ServerDefinition server, boolean deleted)
	{
		if(closed)
		{
			return;
		}
		
		if(server != null)
		{
			Collection<RegisteredStage> stagesToRemove = new ArrayList<RegisteredStage>();
			
			for(RegisteredStage registeredStage : registeredStages.values())
			{
				// Drops this server's configuration from every stage; it returns true only for
				// stages now left with no server.
				boolean remove = registeredStage.removeServer(server);
				if(remove)
				{
					// we need to remove it entirely, so save it to remove outside the loop
					stagesToRemove.add(registeredStage);
				}
			}
			
			// remove the desired stages
			for(RegisteredStage stageToRemove : stagesToRemove)
			{
				// unregister the stage for this server
				stageConfigProvider.unregisterStage(stageToRemove.getMetadata(), deleted);
				// Fires one unregistered event per stage that lost its last server; stages still
				// on other servers fire nothing.
				attemptRemoveRegisteredStage(stageToRemove, deleted);
			}
		}
	}
	
	/**
	 * Unregisters a stage for the local server.
	 * @param name
	 */
	@Override
	public void unregister(String name)
	{
		unregister(name, false);
	}
	
	/**
	 * Unregisters a stage for the local server.
	 * @param name
	 * @param deleted Deleted = true indicates the stage is being deleted from all servers
	 */
	@Override
	public void unregister(String name, boolean deleted)
	{
		ServerDefinition localServer = serverConfigProvider.getLocalServer();
		unregister(name, localServer, deleted);
	}
		
	/**
	 * Unregisters a stage for a particular server.
	 * @param name
	 * @param server 
	 * @param deleted Deleted = true indicates the stage is being deleted from all servers
	 */
	@Override
	public void unregister(String name, ServerDefinition server, boolean deleted)
	{
		if(closed)
		{
			return;
		}
		
		try
		{
			// Any failure, including one from the configuration provider or an event listener,
			// reaches the caller wrapped in DataflowRuntimeException.
			performUnregister(name, server, deleted);
		}
		catch(Exception e)
		{
			throw new DataflowRuntimeException(e);
		}
	}

	@Override
	synchronized public void register(StageRegistration registration, boolean isUpdate) throws StageRuntimeException
	{
		assert registration != null;
		RegisteredStage registeredStage = null;
		StageMetadata existingMetadata;
		
		StageMetadata metadata = registration.getMetadata();
		StageRegistrationConfiguration config = registration.getConfiguration();
		
		if(log.isDebugEnabled())
		{
			log.debug("Registering stage " + metadata.getName());
		}
		
		// Released in the finally block, so a StageRegisteredException or a failure in the
		// provider or dispatcher still frees the lock.
		Lock lock = lockFactory.createLock(STAGE_RUNTIME_MANAGER_REGISTER_KEY);
		lock.lock();
		try
		{
			// services get the common status output fields
			if(metadata.isService())
			{
				// The incoming metadata's output schemas gain the status fields before the
				// comparison below, so a service stored earlier with the same fields still
				// compares equal.
				addCommonFields(metadata);
			}
			
			// see if the stage has already been registered
			registeredStage = registeredStages.get(metadata.getName());
			// Captured before the map is filled, so the event check below can tell a first
			// registration apart from one for an extra server.
			boolean isNewRegistration = (registeredStage == null);
			if(registeredStage == null)
			{
				// not already registered so this is a new registration, create a new stage
				registeredStage = new RegisteredStage(metadata);
				registeredStages.put(metadata.getName(), registeredStage);
			}
			else
			{
				existingMetadata = registeredStage.getMetadata();
				if (isUpdate)
				{
					// An update replaces the stored metadata without checking that the interfaces
					// match.
					registeredStage.setMetadata(metadata);
				}
				// make sure the now registered metadata matches the metadata we've already got
				// This will ensure inputs/outputs match for use in dataflows etc
				else if(!descriptorsMatch(metadata, existingMetadata))
				{
					// Thrown before any server mapping or provider call, so the registry keeps its
					// earlier state for this stage.
					throw new StageRegisteredException("Stage " + metadata.getName() + " has already been registered and interfaces don't match");
				}
			}
			
			// map the registration to the requested server
			ServerDefinition serverForNewRegistration = getServer(registration);
			// The configuration is stamped with the resolved server so the stored entry and the
			// one sent to the provider agree; registering again for the same server replaces its
			// earlier configuration.
			config.setServer(serverForNewRegistration);
			registeredStage.addServer(serverForNewRegistration, config);
			
			stageConfigProvider.registerStage(registration);
			
			// make sure to only fire a registration event for a new registration, not an existing registration for
			// a different server - otherwise we'll send multiple events for the same registration
			if(isNewRegistration || isUpdate)
			{
				// For example, registering stage A locally and then for remote server R fires one
				// event; a later update of A fires a second.
				eventDispatcher.fireEvent(new StageRegisteredEvent(registration, isUpdate));
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Local unless the configuration is marked remote, in which case the configuration's own
	 * server is used as it stands.
	 */
	private ServerDefinition getServer(StageRegistration registration)
	{
		ServerDefinition server = serverConfigProvider.getLocalServer();
		if(registration.getConfiguration().isRemote())
		{
			server = registration.getConfiguration().getServer();
		}
		return server;
	}
	
	/**
	 * Can only unregister if updating and the registered stage descriptor matches
	 */
	@Override
	public boolean shouldUnregister(StageRegistration newRegistration, boolean isUpdate)
	{
		// A name that is not yet registered gives false, so a first registration is never reported
		// as needing unregistration.
		boolean shouldUnregister = false;
		
		if (isUpdate)
		{
			RegisteredStage registeredStage = registeredStages.get(newRegistration.getMetadata().getName());
			if (registeredStage != null && descriptorsMatch(newRegistration.getMetadata(), registeredStage.getMetadata()))
			{
				shouldUnregister = true;
			}
		}
		
		return shouldUnregister;
	}
	
	/**
	 * Method actually removes the registration and corresponding
	 * data from the registration manager.
	 */
	synchronized private boolean performUnregister(String registrationName, ServerDefinition server, boolean deleted)
	{
		if(log.isDebugEnabled())
		{
			log.debug("Unregistering stage " + registrationName + " deleted=" + deleted);
		}
		
		// True only when the last server was removed and the whole stage dropped; false for an
		// unknown name or a stage still on other servers.
		boolean removed = false;
		
		RegisteredStage registeredStage = registeredStages.get(registrationName);
		if(registeredStage != null)
		{
			// A server the stage was never on leaves the map unchanged; the stage is dropped only
			// if no servers remain.
			boolean removeRegisteredStage = registeredStage.removeServer(server);
			if(removeRegisteredStage)
			{
				stageConfigProvider.unregisterStage(registeredStage.getMetadata(), deleted);
				
				// remove the stage from our registered stages list
				attemptRemoveRegisteredStage(registeredStage, deleted);
				removed = true;
			}
		}
		
		return removed;
	}
	
	/**
	 * Removes a registered stage and publishes a StageUnregisteredEvent
	 * @param registeredStage
	 */
	private void attemptRemoveRegisteredStage(RegisteredStage registeredStage, boolean deleted)
	{
		// Removal is by name; the unregistered event is fired every time, after the map entry is
		// gone.
		registeredStages.remove(registeredStage.getName());
		if(log.isDebugEnabled())
		{
			log.debug("Firing unregistered event for stage " + registeredStage.getName());
		}
		eventDispatcher.fireEvent(new StageUnregisteredEvent(registeredStage.getName(), deleted));       
	}
	
	private boolean descriptorsMatch(StageMetadata requestedMetadata, StageMetadata existingMetadata)
	{
   		// Names are compared after trimming, so " Foo" and "Foo " match, and two null names also
   		// match; the interfaces must also pass checkEquivalent.
   		return 
   				stringsMatch(requestedMetadata.getName(), existingMetadata.getName()) &&
   				requestedMetadata.getStageInterface().checkEquivalent(existingMetadata.getStageInterface());
	}
	
	private boolean stringsMatch(String str1, String str2)
	{
		String str1Trim = str1 != null ? str1.trim() : null;
		String str2Trim = str2 != null ? str2.trim() : null;
		
		// A null and a non-null string never match; for example, (null, "a") is false, while
		// (null, null) is true.
		return (str1Trim != null && str1Trim.equals(str2Trim)) ||
			   (str1Trim == null && str2Trim == null);
	}
	

	private void addCommonFields(StageMetadata specification)
	{
		List<Port> portSpecArray = specification.getStageInterface().getOutputPorts();
		addCommonFields(portSpecArray, commonOutputFields);
	}
	
	private void addCommonFields(List<Port> portSpecs, List<Field> fieldsToAdd)
	{
		for(Port port : portSpecs)
		{
			Schema schema = port.getSchema();
			// Fields already present by name are skipped, so registering the same service again
			// does not add them twice.
			for(Field field: fieldsToAdd)
			{
				if(!schema.hasField(field.getName()))
				{
					schema.addField(field);
				}
			}
		}
	}
	
	/**
	 * Holds the details of a registered stage
	 *
	 */
	private static class RegisteredStage
	{
		private StageMetadata metadata;
		// map of stage registrations where the key is a server that the stage is deployed on
		private Map<ServerDefinition, StageRegistrationConfiguration> servers;

		RegisteredStage(StageMetadata metadata)
		{
			// Keyed by server definition, so lookups depend on ServerDefinition's equals and
			// hashCode.
			this.servers = new HashMap<ServerDefinition, StageRegistrationConfiguration>();
			this.metadata = metadata;
		}
				
		public void setMetadata(StageMetadata metadata)
		{
			this.metadata = metadata;
		}

		public StageMetadata getMetadata()
		{
			return metadata;
		}
		
		
		public String getName()
		{
			return metadata.getName();
		}
		
		boolean isOnServer(ServerDefinition server)
		{
			return servers.containsKey(server);
		}
		
		Set<ServerDefinition> getServers()
		{
			return servers.keySet();
		}
		
		StageRegistrationConfiguration getFirstConfiguration()
		{
			// Throws NoSuchElementException when no server is mapped; with a HashMap, which
			// configuration comes first is unspecified.
			return servers.values().iterator().next();
		}
		
		public StageRegistrationConfiguration getConfiguration(ServerDefinition server)
		{
			return servers.get(server);
		}
		
		void addServer(ServerDefinition server, StageRegistrationConfiguration configuration)
		{
			servers.put(server, configuration);
		}
		
		boolean removeServer(ServerDefinition server)
		{
			servers.remove(server);
			// True once the last server is gone, which tells the caller to remove the whole stage.
			return (servers.size() == 0);
		}
	}

    /**
     * Validates the settings of a stage against the settings class
     *
     * @param serverId the id of the server
     * @param stageName the name of the stage
     * @param label the label of the stage
     * @param settingsString the stage settings
     * @return validation results
     */
	@Override
	public ValidationResults validateStageSettings(String serverId, String stageName, String label, String settingsString)
	{
		ValidationResults results = new ValidationResults();
		
		// The server is resolved by id with fallback to the local server, as in the three-argument
		// lookup.
		StageRegistration registration = getRegisteredStage(stageName, serverId);

		if (registration == null) 
		{
			results.addError("Stage " + stageName + " not found");
		}
		else if (registration.getConfiguration() == null)
		{
			results.addError("Stage " + stageName + " not found on server " + serverId);
		}
		else if (!registration.getConfiguration().isRemote()) 
		{
			// Only locally configured stages are validated; a remote stage comes back with empty
			// results.
			try 
			{
					// validate settings vs settings class
					if (((settingsString == null) || (settingsString.length() ==0)) &&
						(registration.getMetadata().getSettingsClassname() != null)) 
						{
							// Missing settings are an error only when the stage declares a
							// settings class; empty settings with no settings class still go to
							// the settings factory.
							results.addError("Stage " + label + " has not been configured.");
						}
					else
					{
						results.mergeResults(settingsFactory.validateStageSettings(settingsString, registration));
					}

			} catch (Exception e) {
				// Any exception becomes a single error: its message followed by the label in
				// braces, such as "bad value {Stage1}".
				results.addError(e.getMessage() + " {" + label + "}");
			}
		}
		
		return results;
	}
	
	public Collection<StageMetadata> getStages()
	{
		List<StageMetadata> metadatas = new ArrayList<StageMetadata>();
		// Lists metadata for every registered stage regardless of server, in the map's iteration
		// order.
		for(RegisteredStage registeredStage : registeredStages.values())
		{
			metadatas.add(registeredStage.getMetadata());
		}
		
		return metadatas;
	}
	
	public StageMetadata getStage(String name)
	{
		RegisteredStage registeredStage = registeredStages.get(name);
		return registeredStage != null ? registeredStage.metadata : null;
	}

	@Override
	public Set<ServerDefinition> getServersForStage(String name) 
	{
		RegisteredStage registeredStage = registeredStages.get(name);
		// Returns the live key set of the stage's server map rather than a copy, or null for an
		// unknown name.
		return registeredStage != null ? registeredStage.getServers() : null;
	}

	@Override
	public boolean isOverwritableStage(DataflowStageDefinition dataflowStageDefinition) throws ValidationException
	{
		try
		{
			// Looked up without a server id, so the settings are parsed against the local server's
			// registration.
			StageRegistration stageRegistration = getRegisteredStage(dataflowStageDefinition.getStageName());
			Settings settings = settingsFactory.getSettings(dataflowStageDefinition.getSettings(), stageRegistration);
			return (settings != null && settings instanceof URLProvider);
		}
		catch(com.g1.dcg.stage.ValidationException e)
		{
			// Stage-level validation errors are rewrapped as the platform ValidationException,
			// tagged with the stage and dataflow labels.
			com.pb.spectrum.platform.server.common.validation.ValidationResults results = 
					new com.pb.spectrum.platform.server.common.validation.ValidationResults();
			results.mergeResults(ValidationErrorType.Stage, dataflowStageDefinition.getLabel(), dataflowStageDefinition.getDataflowLabel(), Arrays.asList(e.getResults().getErrors()));		
			throw new ValidationException(results);
		}
	}

	@Override
	public boolean isSubflowStage(String stageName) 
	{
		StageRegistration stageRegistration = getRegisteredStage(stageName);
		// False for an unknown stage or one with no local configuration; true only when the local
		// configuration is a subflow configuration.
		return (stageRegistration != null &&
			   stageRegistration.getConfiguration() != null) && (stageRegistration.getConfiguration() instanceof SubflowStageRegistrationConfiguration);
	}
}
