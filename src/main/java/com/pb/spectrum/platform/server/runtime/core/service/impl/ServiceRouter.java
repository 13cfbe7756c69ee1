/*
 * Chooses which gateway handles each service request: the LocalMessageProcessor for this server,
 * or a registered remote ServiceGateway. Service events keep a map from service name to the id of
 * the non-local server hosting it, and register/unregister keep a map from server id to remote
 * gateway. process looks a service up in the first map, then the second, and falls back to local
 * processing. A request may override this through its routing.server.name context entry, which is
 * resolved by server name through the RemoteServerConfigurationProvider.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUpdateEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.pb.spectrum.platform.server.runtime.core.service.ServiceNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceRouter implements EventListener, ServiceGateway
{
    private static final Log log = LogFactory.getLog(ServiceRouter.class);

    private EventDispatcher eventDispatcher;
    private RemoteServerConfigurationProvider remoteServerConfigProvider;

    private LocalMessageProcessor localMessageProcessor;

    /**
     * Filled on first use by getLocalServer and then kept for the router's lifetime.
     */
    private ServerDefinition localServer;

    /**
     * Wrapped so that the individual put, get and remove calls from register, unregister and
     * routing are synchronized.
     */
    private Map<String, ServiceGateway> remoteGateways = Collections.synchronizedMap(new HashMap<String, ServiceGateway>());
    /**
     * Maps a service name to a server id, only for services on other servers; it is written only
     * by handleEvent.
     */
    private Map<String, String> messageProcessors = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Set the service runtime manager of the local server.
	 * @param runtimeManager The service runtime manager.
	 */
	public void setServiceRuntimeManager(ServiceRuntimeManager runtimeManager)
	{
	    // Must be called before process; otherwise every fallback returns a null gateway.
	    localMessageProcessor = new LocalMessageProcessor(runtimeManager);
	}

    /**
     * Set the remote server configuration provider.
     * @param configProvider Access remote server config.
     */
    public void setRemoteServerConfigurationProvider(RemoteServerConfigurationProvider configProvider)
    {
        remoteServerConfigProvider = configProvider;
    }

    /**
     * Set the event dispatcher and listen for service events.
	 * @param dispatcher The event dispatcher.
     */
    public void setEventDispatcher(EventDispatcher dispatcher)
	{
        eventDispatcher = dispatcher;

		// Subscribes to all three service event types, which handleEvent tells apart.
		eventDispatcher.registerListener(this, ServiceRegisteredEvent.class);
		eventDispatcher.registerListener(this, ServiceUnregisteredEvent.class);
		eventDispatcher.registerListener(this, ServiceUpdateEvent.class);
	}
	
	
	/**
	 * Register a remote server message processor.
	 * @param gateway The remote server message processor.
	 * @param server The remote server.
	 */
	public void register(ServiceGateway gateway, ServerDefinition server)
	{
		assert gateway != null;
		assert server != null;
	
		// Keyed by server id, so registering again for the same server replaces the previous
		// gateway.
		remoteGateways.put(server.getId(), gateway);
	}
	
	
	/**
	 * Unregister a remote server message processor.
	 * @param server The remote server.
	 */
	public void unregister(ServerDefinition server)
	{
		assert server != null;
	
		remoteGateways.remove(server.getId());
	}
	
	
	public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException, ServiceNotFoundException
	{
		// The monitor is stopped in the finally block, even when routing or processing throws.
		Monitor monitor = MonitorFactory.start("ServiceRouter");
		try {
			ServiceGateway mp = null;
			String serviceName = request.getServiceName();

			// The default choice comes from the event-driven service map; an explicit routing
			// entry below can replace it.
			mp = getMessageProcessor(serviceName);

			// routing.server.name can be used to specify on which server the service
			// should execute.  If it is not provided, we determine from config store.
			String serviceRouting = request.getContext("routing.server.name");
			// A null or empty routing name keeps the default choice.
			if (serviceRouting != null && serviceRouting.length() > 0) {
				RemoteServer rs = loadRemoteServer(serviceRouting);
				// An unknown server name only logs a warning, and the request still goes where the
				// service map sends it.
				if (rs == null) {
					log.warn("Unable to find remote server " + serviceRouting + " specified in service.routing context.  Using server configured for service.");
				}else if (Objects.equals(getLocalServer().getId(), rs.getId())) {
				    /*
				     * Routing names the local server, so mark the request with
				     * the server id and process it locally.
				     */
                    request.setOption("__g1_internal_server_id_override_property__", 
                            String.valueOf(rs.getId()));				    
        		    // The request is marked with the local server id and handled by the local
        		    // processor, even if a remote gateway would otherwise have been chosen.
        		    mp = localMessageProcessor;
				} else {
					// If no gateway is registered for that server id, this falls back to local
					// processing.
					mp = getMessageProcessorById(rs.getId());
				}
				
                //clean up service context
                request.setContext("routing.server.name", null);
			}

			// The routing entry has already been cleared from the context, so a gateway that
			// forwards the request elsewhere does not apply it again.
			return mp.process(request);
		}
		finally
		{
			monitor.stop();
		}
	}
    private RemoteServer loadRemoteServer(String serviceRouting){
    	return remoteServerConfigProvider.getRemoteServerByName(serviceRouting);
    }
    
	/**
	 * For example, with "geo" mapped to "srv2", the result is the gateway registered for "srv2",
	 * or the local processor if none is registered. An unmapped service gives a null id and
	 * therefore the local processor.
	 */
	private ServiceGateway getMessageProcessor(String serviceName)
	{
		String serverId = messageProcessors.get(serviceName);
		ServiceGateway messageProcessor = getMessageProcessorById(serverId);
		
        return messageProcessor;
	}
	   private ServiceGateway getMessageProcessorById(String serverId)
	    {
	        ServiceGateway messageProcessor = (serverId != null) ? 
	                remoteGateways.get(serverId) : null;

	        // fall back to the local server if no remote gateway is known
	        if (messageProcessor == null) {
		        messageProcessor = localMessageProcessor;
	        }

	        return messageProcessor;
	    }
	
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.common.eventing.EventListener#handleEvent(com.pb.spectrum.platform.server.common.eventing.Event)
	 */
	public void handleEvent(Event event)
	{
		// Events of other types are ignored and only logged at debug level.
		if (event instanceof ServiceEvent)
		{
			ServiceConfiguration svc = ((ServiceEvent)event).getService();
			if (svc == null)
			{
				// A service event without a configuration is rejected rather than leaving the
				// mapping unchanged.
				throw new IllegalArgumentException("Cannot have null service in service event");
			}
			
			if (log.isDebugEnabled())
			{
				log.debug("Setting message processor for service: " + svc);
			}

			// Removing first lets unregistration clear the entry and lets registration or update
			// replace it.
			messageProcessors.remove(svc.getName());
			// Services whose server id equals the local server's get no entry, so they resolve to
			// the local processor.
			if ((event instanceof ServiceRegisteredEvent || event instanceof ServiceUpdateEvent)  && 
                    !Objects.equals(svc.getServerId(), getLocalServer().getId())){
				messageProcessors.put(svc.getName(), svc.getServerId());
			}
		}
		else if (log.isDebugEnabled())
		{
			log.debug("Invalid event type: " + event);
		}
	}
	private ServerDefinition getLocalServer(){
        // The provider must be set before the first call; after that the result is cached and the
        // provider is not asked again.
        if(localServer == null) {
            localServer = remoteServerConfigProvider.getLocalServer();
        }
        return localServer;
    }
}
