/*
 * Builds SOAP invokers from a SoapWebServiceInvokerDefinition by assembling a Spring-WS
 * WebServiceTemplate, its HTTP sender, optional security and the request, header and response
 * parsers, then handing them all to a SoapWebServiceInvoker. create drives the flow: it configures
 * the message factory and template, calls handleSecurity to attach the sender and credentials,
 * then builds the parsers and stage interface. The three factories injected through the setters
 * must be set before create runs, because create dereferences each of them.
 * SoapHttpComponentsMessageSender copies the definition's HTTP header map onto every outgoing
 * POST.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.soap;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.BasicAuthenticationSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SoapWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WSSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.InputParserFactory;
import com.pb.spectrum.platform.stages.externalws.api.runtime.OutputMapperFactory;
import com.pb.spectrum.platform.stages.externalws.api.runtime.StageInterfaceFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.StageInterfaceFactoryImpl;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvoker;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvokerFactory;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.WebServiceInvocationManager;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.dom.DOMSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.springframework.util.MultiValueMap;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.soap.SoapVersion;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.soap.security.wss4j.Wss4jSecurityInterceptor;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.http.HttpComponentsConnection;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;

public class SoapWebServiceInvokerFactoryImpl implements
		WebServiceInvokerFactory {

	private static final String USERNAME_TOKEN = "UsernameToken";
	private static final String BASIC = "Basic ";
	private static final String MESSAGE = "message";
	/**
	 * Turns request and header mappers into DataMap parsers; used once for the body and, when
	 * present, once for headers.
	 */
	private InputParserFactory inputParserFactory;
	private OutputMapperFactory outputMapperFactory;
	private StageInterfaceFactory stageInterfaceFactory;
	/**
	 * Not used here beyond being passed through to each invoker.
	 */
	private WebServiceInvocationManager logManager;

	public void setInputParserFactory(InputParserFactory inputParserFactory) {
		this.inputParserFactory = inputParserFactory;
	}

	public void setOutputMapperFactory(OutputMapperFactory outputMapperFactory) {
		this.outputMapperFactory = outputMapperFactory;
	}
	
	/**
	 * Takes the concrete implementation type, though the field is typed as the interface.
	 */
	public void setStageInterfaceFactory(StageInterfaceFactoryImpl stageInterfaceFactory) {
		this.stageInterfaceFactory = stageInterfaceFactory;
	}
	
	public void setLogManager(WebServiceInvocationManager logManager) {
		this.logManager = logManager;
	}

	@Override
	public WebServiceInvoker create(
			WebServiceInvokerDefinition webServiceInvokerDefinition)
			throws ExternalWSRuntimeException {

		// Only checked when assertions are enabled; otherwise a wrong type fails at the cast below
		// with ClassCastException, which is outside the try and so is not wrapped.
		assert (webServiceInvokerDefinition instanceof SoapWebServiceInvokerDefinition) : "Invalid webserviceInvokerDefinition";
		SoapWebServiceInvokerDefinition soapDefinition = (SoapWebServiceInvokerDefinition) webServiceInvokerDefinition;
		WebServiceMessageCallback callback = new SoapActionWebServiceMessageCallback(
	            soapDefinition.getSoapAction());

		try {
			SaajSoapMessageFactory messageFactory = new SaajSoapMessageFactory();
			SoapVersion version = SoapVersion.SOAP_11;
			// SOAP 1.2 is chosen only when the transport equals the string form of SOAP_12; null
			// or any other value leaves SOAP 1.1.
			if (soapDefinition.getOperationTransport() != null
					&& soapDefinition.getOperationTransport().equals(SoapVersion.SOAP_12.toString())) {
				version = SoapVersion.SOAP_12;
			}
			messageFactory.setSoapVersion(version);
			// Needed because the factory is built outside a Spring container, and it must follow
			// setSoapVersion so the SAAJ factory is created for the chosen version.
			messageFactory.afterPropertiesSet();
			WebServiceTemplate template = new WebServiceTemplate(messageFactory);
			template.setDefaultUri(webServiceInvokerDefinition.getLocationURI());
	
			// Must run before the template is used, since it installs the message sender that
			// carries the timeouts and headers.
			handleSecurity(soapDefinition, template);
	
			// Request mapper
			Mapper<DOMSource> requestMapper = soapDefinition.getRequestMapper();
			DataNodeParser<DataMap> inputParser = inputParserFactory.create(requestMapper);
	
			// Header Mapper
			Mapper<DOMSource> headerMapper = soapDefinition.getHeadersMapper();
			// Headers are optional, so a null mapper yields a null parser, which the invoker and
			// stage interface must tolerate.
			DataNodeParser<DataMap> headerParser = headerMapper != null ? inputParserFactory.create(headerMapper) : null;
	
			// Response mapper
			DataNodeParser<DOMSource> responseParser = soapDefinition.getResponseParser();
			Mapper<List<DataMap>> outputMapper = outputMapperFactory.create(responseParser);
	
			// When headers exist, the header parser is listed before the body parser, so their
			// order in the stage interface follows that list.
			StageInterface stageInterface = stageInterfaceFactory.create(webServiceInvokerDefinition,
					headerParser != null ? Arrays.asList(headerParser, inputParser) : Arrays.asList(inputParser),
					outputMapper);
	
			return new SoapWebServiceInvoker(webServiceInvokerDefinition,
					headerParser, soapDefinition.getHeadersMapper(), inputParser, requestMapper,
					responseParser, outputMapper, stageInterface, template,
					callback, logManager);
		}
		catch (Exception e) {
			// Every checked or runtime failure during setup is wrapped with a message key, and the
			// cause's message goes in under "message" (possibly null).
			throw new ExternalWSRuntimeException(e,
					"pb.external.webservices.server.creationException", Collections.singletonMap(MESSAGE, e.getMessage()));
		} 
	}

	private void handleSecurity(SoapWebServiceInvokerDefinition soapDefinition, WebServiceTemplate template) throws Exception{
		
		MultiValueMap<String, String> httpHeaders = soapDefinition.getHttpHeaders();
		// The sender keeps a reference to this same map rather than a copy, so the Authorization
		// header added further down is still sent.
		HttpComponentsMessageSender messageSender = new SoapHttpComponentsMessageSender(httpHeaders);
		// The cast applies before the multiplication, so a timeout of 30 seconds becomes 30000 ms;
		// the same value serves as both the connect and the read timeout.
		int timeout = (int)soapDefinition.getTimeout() * 1000; //convert to millis
		messageSender.setConnectionTimeout(timeout);
		messageSender.setReadTimeout(timeout);
		
		template.setMessageSender(messageSender);

		SecurityDefinition securityDefinition = soapDefinition.getSecurity();
		if(securityDefinition instanceof WSSecurityDefinition) {
			WSSecurityDefinition wsSecurityDefinition = (WSSecurityDefinition)securityDefinition;
			Wss4jSecurityInterceptor interceptor = new Wss4jSecurityInterceptor();
			// Only the UsernameToken action is applied; afterPropertiesSet then validates and
			// initialises the interceptor from the setters above.
			interceptor.setSecurementActions(USERNAME_TOKEN);
	
			interceptor.setSecurementUsername(wsSecurityDefinition.getUsername());
			interceptor.setSecurementPassword(wsSecurityDefinition.getPassword());
			interceptor.setSecurementPasswordType(wsSecurityDefinition.getPasswordType());
			interceptor.afterPropertiesSet();
	
			// Replaces any interceptors already on the template with this one.
			template.setInterceptors(new ClientInterceptor[] { interceptor });
		}
		
		else if(securityDefinition instanceof BasicAuthenticationSecurityDefinition) {
			BasicAuthenticationSecurityDefinition basicSecurityDefinition =
					(BasicAuthenticationSecurityDefinition)securityDefinition;
			StringBuilder auth = new StringBuilder();
			auth.append(basicSecurityDefinition.getUsername());
			auth.append(":");
			auth.append(basicSecurityDefinition.getPassword() == null ? "null" :
						basicSecurityDefinition.getPassword());
			
			// A line length of 0 turns off chunking, so the encoded value has no line breaks
			// inside the header.
			Base64 base64codec = new Base64(0);
			// For example, username "u" and password "p" give "u:p", which encodes to "dTpw", so
			// the header value is "Basic dTpw".
			byte[] base64password = base64codec.encode(auth.toString().getBytes());
			CharArrayBuffer buffer = new CharArrayBuffer(32);
			buffer.append(BASIC);
			buffer.append(base64password, 0, base64password.length);
			// put replaces any existing Authorization entry, so calling create again on the same
			// definition does not stack duplicate values.
			httpHeaders.put("Authorization",
					Collections.singletonList(buffer.toString()));
		}
		
		// Called last, after the timeouts are set, so the sender finishes setup with its final
		// configuration.
		messageSender.afterPropertiesSet();
	}
	
	/**
	 * Adds the definition's custom HTTP headers to each connection's POST request when the
	 * connection is created.
	 */
	static class SoapHttpComponentsMessageSender extends HttpComponentsMessageSender
	{
		private MultiValueMap<String, String> httpHeaders;
		
		public SoapHttpComponentsMessageSender(MultiValueMap<String, String> httpHeaders)
		{
			this.httpHeaders = httpHeaders;
		}
		
		@Override
		public WebServiceConnection createConnection(URI uri) throws IOException {
			WebServiceConnection connection = super.createConnection(uri);
			if(null != httpHeaders && httpHeaders.size() > 0) {
				// The cast holds because the parent HttpComponentsMessageSender creates
				// HttpComponentsConnection instances.
				HttpComponentsConnection httpConnection = (HttpComponentsConnection)connection;
				httpHeaders.forEach((k,v) -> {
					// A header's values are joined with commas, so values ["a","b"] under "X"
					// become one header "X: a,b".
					httpConnection.getHttpPost().addHeader(k, String.join(",", v.toArray(new String[v.size()])));
				});
			}
			return connection;
		}
	}
	
	/**
	 * Sets up preemptive basic authentication, so the first request carries credentials instead of
	 * waiting for a challenge.
	 */
	static class SoapBasicAuthInterceptor implements HttpRequestInterceptor {

	    @Override
	    public void process(HttpRequest request, HttpContext context)
	            throws HttpException, IOException {
	        AuthState authState = (AuthState) context
	                .getAttribute("http.auth.target-scope");

	        // If no auth scheme available yet, try to initialize it preemptively
	        if (authState.getAuthScheme() == null) {
	            CredentialsProvider credsProvider = (CredentialsProvider) context
	                    .getAttribute("http.auth.credentials-provider");
	            HttpHost targetHost = (HttpHost) context
	                    .getAttribute("http.target_host");
	            // Credentials are looked up for the target host and port, so an entry stored for
	            // another port does not match.
	            Credentials creds = credsProvider.getCredentials(new AuthScope(
	                    targetHost.getHostName(), targetHost.getPort()));
	            if (creds == null) {
	                throw new HttpException("no credentials available for preemptive authentication");
	            }
	            // Installing BasicScheme with the credentials makes the client send the
	            // Authorization header on this request.
	            authState.update(new BasicScheme(), creds);
	        }
	    }

	}
}
