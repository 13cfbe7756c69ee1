/*
 * Forwards a service request to one configured remote server through a proxy created from its
 * server entry. Before the call it adds this server to the request's routing path and rejects the
 * request if the server is already there. It also swaps the caller's account credentials for the
 * remote server's own. After a response arrives, the caller's original account id and password,
 * when present, are written into the response context.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.service;

import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

import java.util.Arrays;

public class HessianRemoteMessageProcessor implements ServiceGateway {
	private static final String ROUTING_PATH_PROPERTY = "routing.path";
	
	private RemoteServerEntry remoteServerCacheEntry;
	private String localId;
	
	public HessianRemoteMessageProcessor(RemoteServerEntry remoteServer) {
		this.remoteServerCacheEntry = remoteServer;
		
		// The id has the form "host:port", for example "remotehost:8080", and is the token
		// searched for in the routing path and appended to it.
		localId = remoteServer.getRemoteServer().getHost() + ":" + remoteServer.getRemoteServer().getPort();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException {
		if (remoteServerCacheEntry == null) {
			throw new ServiceGatewayException("remoteServer cannot be null");
		}
		
		String routingPath = request.getContext(ROUTING_PATH_PROPERTY, "");
		
		// A match means the request has already passed through this server, so forwarding it again
		// would route in a loop.
		if (Arrays.asList(routingPath.trim().split("\\s+")).contains(localId)) {
			throw new ServiceGatewayException("Circular service routing detected.  Server ["
					+ localId + "] has already been in the routing path ["
					+ routingPath + "]");
		}
		
		// Entries are separated by two spaces: starting from an empty path, hops through a:1 and
		// then b:2 leave "a:1  b:2  ".
		routingPath += localId + "  ";
		request.setContext(ROUTING_PATH_PROPERTY, routingPath);
		
		//save off the existing username and password
		String providedUsername = request.getContext("account.id", null);
		String providedPassword = request.getContext("account.password", null);
		
		//add the expected authentication data based on the RemoteServer properties to the service request
		request.setContext("account.id", remoteServerCacheEntry.getRemoteServer().getUsername());
		// These overwrite whatever credentials the caller supplied, so the remote side
		// authenticates with the values configured for this server.
		request.setContext("account.password", remoteServerCacheEntry.getRemoteServer().getPassword());
		

		ServiceResponse response = null;
		try {
			ServiceGateway serviceGateway = remoteServerCacheEntry
					.createService(ServiceGateway.class);

			response = serviceGateway.process(request);
			return response;
		} finally {
			//put the original username and password back in place
			if(response != null)
			{
				// Nothing is written back when the remote call threw, because response is still
				// null then; an original value that was null is not written back either.
				if(providedUsername != null)
				{
					response.setContext("account.id", providedUsername);
				}

				if(providedPassword != null)
				{
					response.setContext("account.password", providedPassword);
				}
			}
		}
	}

}
