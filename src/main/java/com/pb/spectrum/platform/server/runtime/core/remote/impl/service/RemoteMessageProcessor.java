/*
 * Sends a service request to a remote server over the message client: the request is converted to
 * a Message, processed remotely, and the resulting Message is converted back. The remote server's
 * host, port, security flag, timeout and credentials decide how the connection is made.
 * setRemoteServer derives the credentials and routing id, and the three-argument constructor then
 * overrides the credentials. Each call opens a new connection, extends the routing path to detect
 * loops, and disconnects afterwards.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.service;

import com.g1.dcg.client.Server;
import com.g1.dcg.client.Service;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.gateway.impl.ServiceRequestConverter;
import com.pb.spectrum.platform.server.runtime.core.gateway.impl.ServiceResponseConverter;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteMessageProcessor implements ServiceGateway {
	private static final Log log = LogFactory.getLog(RemoteMessageProcessor.class);
	
	private static final String ROUTING_PATH_PROPERTY = "routing.path";
	
	private RemoteServer remoteServer;
	private String account;
	private String password;
	private String localId;
	
	public RemoteMessageProcessor(RemoteServer remoteServer) {
		setRemoteServer(remoteServer);
	}
	
	/**
	 * The given account and password replace the ones taken from the server; a null account makes
	 * process fall back to the credentials carried in the message context.
	 */
	public RemoteMessageProcessor(RemoteServer remoteServer, String account, String password) {
		this(remoteServer);
		this.account = account;
		this.password = password;
	}
	
	public void setRemoteServer(RemoteServer rs) {
		this.remoteServer = rs;
		account = rs.getUsername();
		password = rs.getPassword();
		// This "host:port" string is this server's entry in the routing path.
		localId = rs.getHost() + ":" + rs.getPort();
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException {
		try {
			Message input = ServiceRequestConverter.convert(request);
			Message output = process(input);
			return ServiceResponseConverter.convert(output);
		} catch (MessageProcessingException e) {
			// Every failure in the private process arrives here as a MessageProcessingException,
			// connection errors included, because that method wraps all exceptions.
			throw new ServiceGatewayException(e);
		}
	}
	
	/**
	 * Is the ServiceRequest a remote request.
	 * @param request  The service request.
	 * @return true if the request is a remote request
	 */
	public static boolean isRemoteRequest(ServiceRequest request) {
		// True whenever the request carries a routing path, which both gateways in this package
		// set before forwarding a request.
		return request.getContext().get(ROUTING_PATH_PROPERTY) != null;
	}

	private Message process(Message message) throws MessageProcessingException {
		//save off routing path
		String routingPath = message.getContext(ROUTING_PATH_PROPERTY, "");
		
		// This is the same loop check as in the Hessian gateway, raised as a
		// MessageProcessingException, which the public process then wraps into a
		// ServiceGatewayException.
		if (Arrays.asList(routingPath.trim().split("\\s+")).contains(localId)) {
			throw new MessageProcessingException("Circular service routing detected.  Server ["
					+ localId + "] has already been in the routing path ["
					+ routingPath + "]");
		}
		
		routingPath += localId + "  ";
		message.putContext(ROUTING_PATH_PROPERTY, routingPath);
		String serviceName = message.getContext("service.name");
		Server server = new Server();
		// SOCKET is the default; a secure server switches to HTTPS, and only in that case is
		// url.port set explicitly.
		String prototype = "SOCKET";

		try {
			if (remoteServer.isSecure()) {
				prototype = "HTTPS";
				server.setConnectionProperty("url.port", String.valueOf(remoteServer.getPort()));
			}

			server.setConnectionProperty("connection.type", prototype);
			// The configured connection timeout is multiplied by 1000 before it is passed on, so
			// 30 becomes "30000".
			server.setConnectionProperty("timeout", String.valueOf(1000 * remoteServer.getConnectionTimeout()));
			server.setConnectionProperty("url.host", remoteServer.getHost());
			
			// account is null when neither the server nor the three-argument constructor supplied
			// one; the credentials then come from the message instead.
			if (account == null) {
				server.setConnectionProperty("account.ID", message.getContext("account.id"));
				server.setConnectionProperty("account.password", message.getContext("account.password"));
			} else {
				server.setConnectionProperty("account.ID", account);
				server.setConnectionProperty("account.password", password);
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Routing Message to Hosted Server: " + this + " service=" + serviceName);
			}

			server.connect();

			Service remoteService = server.getService(serviceName);
			return remoteService.process(message);
		} catch (Exception e) {
			throw new MessageProcessingException(e);
		} finally {
			// This runs on success and failure alike, so each call's connection is closed even
			// when connect or the remote call threw.
			server.disconnect();
		}

	}
}
