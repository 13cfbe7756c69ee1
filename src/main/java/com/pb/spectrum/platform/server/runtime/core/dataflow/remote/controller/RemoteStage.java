/*
 * Runs a stage on another server. execute logs into the configured remote server and asks it over
 * REST to start the stage. It then passes this stage's input and output ports, a streaming service
 * and the paths from the start response to a RemoteStageControllerImpl and runs it. The
 * correlation id, built from the job id and stage id, ties the start request, the controller and
 * the cleanup call together. The injected collaborators are used without null checks, so they must
 * be set before execute. Remote cleanup and logout run in finally blocks.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.ResourceBundleFactory;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.common.spring.web.HeaderClientHttpRequestInterceptor;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.security.RemoteSpectrumHttpSession;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.common.streaming.StreamingServiceFactory;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartResponse;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.DataSchema;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.DataflowExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.CorrelationIdFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.InputPortDataMapInputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.OutputPortDataMapOutputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl.RemoteStageControllerImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@DataflowStage(name="remoteStage", 
			   isService=false, 
			   isPassthrough=false, 
			   isPalette=false, 
			   allowDynamicOutputPorts=true, 
			   settingsClass=RemoteStageSettings.class)
public class RemoteStage implements Stage {
	
	private static final Log log = LogFactory.getLog(RemoteStage.class);

	private static final String START_PATH = "/managers/PlatformConfiguration/remotestage/start";

	private static final String CLEANUP_PATH = "/managers/PlatformConfiguration/remotestage/cleanup";

	/**
	 * Shared by every instance and every call, so all RestTemplates built in getRemoteService use
	 * this one request factory.
	 */
	private static final HttpComponentsClientHttpRequestFactory REQUEST_FACTORY = new HttpComponentsClientHttpRequestFactory();

	private RemoteServerConfigurationProvider remoteServerConfigProvider;

	private ClassLoaderManager classLoaderManager;
	
	private StreamingServiceFactory streamingServiceFactory;
	
	private ObjectMapper objectMapper = new ObjectMapper();

	public void setRemoteServerConfigurationProvider(RemoteServerConfigurationProvider configProvider) {
		this.remoteServerConfigProvider = configProvider;
	}

	public void setClassLoaderManager(ClassLoaderManager clMgr) {
		this.classLoaderManager = clMgr;
	}

	public ClassLoader getClassLoader() {
		return this.classLoaderManager.getClassLoader();
	}
	
	public void setStreamingServiceFactory(StreamingServiceFactory factory) {
		this.streamingServiceFactory = factory;
	}

	@Override
	public void execute(StageContext context) throws StageException {
		
		// The settings must be a RemoteStageSettings whose initialize succeeded; otherwise the
		// cast fails or getRemoteSettings returns null and the next line fails.
		RemoteSettings settings = ((RemoteStageSettings) context.getSettings()).getRemoteSettings();

		RemoteServer remoteServer = remoteServerConfigProvider.getRemoteServerById(settings.getServerId());

		if (remoteServer == null) {
			throw new StageException("No remote server found with id=" + settings.getServerId());
		}
		
		RemoteSpectrumHttpSession remoteSession = new RemoteSpectrumHttpSession(remoteServer.getHost(),
				remoteServer.getPort(),
				remoteServer.isSecure());

		// login sits inside the try, so the outer finally still calls logout when login or any
		// later step fails.
		try {
			remoteSession.login(remoteServer.getUsername(), remoteServer.getPassword());
			
			// Without a JobID, a random UUID is used as the flow id, and it is also set on the
			// start request so both sides share it. With flow id f and stage id s, the correlation
			// id is f.s.
			String flowId = context.get("JobID");
			if (flowId == null) {
				flowId = UUID.randomUUID().toString();
			}
			
			String stageId = ((ServerStageContext) context).getStageId();
			
			String correlationId = CorrelationIdFactory.create(flowId, stageId);
			
			RemoteStageStartRequest startRequest = createStartRequest((ServerStageContext) context, correlationId);
			startRequest.setFlowId(flowId);
			
			if (log.isDebugEnabled()) {
				log.debug("Starting remote stage");
			}
			
			RestTemplate template = getRemoteService(remoteServer, remoteSession);
			
			// The response supplies the request and response paths the controller uses below. If
			// this POST fails or its body can't be read, execute leaves before the inner try, so
			// no cleanup call is sent.
			RemoteStageStartResponse response = sendStartRequest(template, remoteServer, startRequest);
			
			ExceptionHandler exceptionHandler = new DataflowExceptionHandler(((ServerStageContext) context).getDataflow());

			List<DataMapInput> inputs = new ArrayList<>();
			for (int x = 0; x < context.getNumberInputPorts(); x++) {
				inputs.add(new InputPortDataMapInputAdapter(context.getInputPort(x)));
			}
			
			List<DataMapOutput> outputs = new ArrayList<>();
			for (int x = 0; x < context.getNumberOutputPorts(); x++) {
				outputs.add(new OutputPortDataMapOutputAdapter(context.getOutputPort(x)));
			}
			
			StreamingService streamingService = streamingServiceFactory.create(remoteServer.getHost(), 
					remoteServer.getPort(), 
					remoteServer.isSecure());
			
			// The streaming service gets the same authorization header as the REST calls made
			// through the template.
			streamingService.setAuthString(remoteSession.getAuthorizationHeaderString());
			
			// From here on, the finally always sends the DELETE cleanup for this correlation id,
			// whether the controller finishes or throws.
			try {
				RemoteStageController controller;
				controller = new RemoteStageControllerImpl(correlationId, 
						inputs, 
						outputs, 
						streamingService, 
						exceptionHandler, 
						(Report) context.getInterface(Report.class), 
						(ResourceBundleFactory) context.getInterface(ResourceBundleFactory.class),
						response.getRequestPath(),
						response.getResponsePath(),
						classLoaderManager.getClassLoader());
				if (log.isDebugEnabled()) {
					log.debug("Starting controller");
				}
				controller.execute();
			} finally {
				template.delete(getUrl(remoteServer, CLEANUP_PATH) + "/" + correlationId);
			}
		} catch (StageException e) {
			throw e;
		} catch (Exception e) {
			throw new StageException(e);
		} finally {
			remoteSession.logout();
		}
	}

	/**
	 * Serializes the request to JSON, POSTs it to the start path and reads the body back into a
	 * RemoteStageStartResponse. Jackson's parse and mapping errors are IOExceptions, so they
	 * propagate as declared.
	 */
	private RemoteStageStartResponse sendStartRequest(RestTemplate template, RemoteServer remoteServer, RemoteStageStartRequest startRequest) throws IOException {
		String requestJSON = objectMapper.writeValueAsString(startRequest);
		ResponseEntity<String> serviceResponse =  template.postForEntity(getUrl(remoteServer, START_PATH), requestJSON, String.class);
		RemoteStageStartResponse response = objectMapper.readerFor(RemoteStageStartResponse.class).readValue(serviceResponse.getBody());
		return response;
	}

	@SuppressWarnings("unchecked")
	private RemoteStageStartRequest createStartRequest(ServerStageContext context, String correlationId) {
		RemoteSettings settings = ((RemoteStageSettings) context.getSettings()).getRemoteSettings();
		RemoteStageStartRequest startRequest = new RemoteStageStartRequest(correlationId);
		startRequest.setStageName(settings.getStageName());
		startRequest.setStageLabel(settings.getStageLabel());
		startRequest.setSettings(settings.getStageSettings());
		startRequest.setOptions(context.getOptions());
		startRequest.setUsername(context.get("CurrentUser"));
		startRequest.setRunMode(context.getRunMode().toString());
		
		StageRegistration reg = context.getDescriptor();
		DataSchema schema = reg.getMetadata().getSchema();
		Report report = (Report) context.getInterface(Report.class);

		List<String> tablenames = schema == null ? Collections.emptyList() : schema.getTablenames();
		List<String> activeTablenames = new ArrayList<>();

		for (String tablename : tablenames) {
			if (report.isTableActive(tablename)) {
				activeTablenames.add(tablename);
			}
		}

		startRequest.setActiveReportingTables(activeTablenames);
		
		return startRequest;
	}
	
	private String getUrl(RemoteServer remoteServer, String path) {
		StringBuilder urlString = new StringBuilder();
		urlString.append(remoteServer.isSecure() ? "https" : "http")
		.append("://")
		.append(remoteServer.getHost())
		.append(":")
		.append(remoteServer.getPort())
		.append(path);
		return urlString.toString();
	}
	
	/**
	 * Each call returns a new RestTemplate. Its interceptor is built from the session
	 * authorization header plus JSON Accept and Content-Type headers, so the start POST and the
	 * cleanup DELETE both carry them.
	 */
	private RestTemplate getRemoteService(RemoteServer remoteServer, RemoteSpectrumHttpSession remoteSession) throws MalformedURLException, StageException {
		HttpHeaders headers = new HttpHeaders();
		headers.add("Authorization", remoteSession.getAuthorizationHeaderString());
		headers.add("Accept", "application/json");
		headers.add("Content-Type", "application/json");

		RestTemplate template = new RestTemplate(REQUEST_FACTORY);
		
		template.setInterceptors(Arrays.asList(new ClientHttpRequestInterceptor[]{new HeaderClientHttpRequestInterceptor(headers)}));
		return template;
	}

}
