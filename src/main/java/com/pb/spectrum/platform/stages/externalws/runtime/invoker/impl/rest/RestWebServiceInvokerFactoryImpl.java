/*
 * Builds a RestWebServiceInvoker from a REST invoker definition. It creates a fresh RestTemplate,
 * limits its Jackson converter to the configured content types, and applies the definition's
 * basic-auth credentials and timeout. It then installs an interceptor that sends the definition's
 * headers, with Content-Type and Accept overridden from the request and response formats. Next it
 * derives the input parser, output mapper and stage interface from the injected factories and
 * hands everything to the invoker constructor. The factories and the content-type list must be set
 * before create is called, since it dereferences them unchecked. Any failure comes out as
 * ExternalWSRuntimeException with a message key.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.rest;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.common.spring.web.BasicAuthHttpComponentsClientHttpRequestFactory;
import com.pb.spectrum.common.spring.web.HeaderClientHttpRequestInterceptor;
import com.pb.spectrum.platform.stages.externalws.api.BasicAuthenticationSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.NullSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.RestWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SecurityDefinition;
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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

public class RestWebServiceInvokerFactoryImpl implements WebServiceInvokerFactory
{
	private final static Logger logger = LoggerFactory.getLogger(RestWebServiceInvokerFactoryImpl.class);

	public static final String CONTENT_TYPE = "Content-Type";
	public static final String ACCEPT = "Accept";
	/**
	 * URL and TYPE are keys of the argument maps attached to error messages.
	 */
	public static final String URL = "url";
	public static final String TYPE = "type";

	private InputParserFactory inputParserFactory;
	private OutputMapperFactory outputMapperFactory;
	private StageInterfaceFactory stageInterfaceFactory;

	private WebServiceInvocationManager logManager;
	/**
	 * Each entry is parsed with MediaType.valueOf; a malformed string makes create fail with the
	 * unexpectedError key.
	 */
	private List<String> supportedContentTypes;

	public void setInputParserFactory(InputParserFactory inputParserFactory)
	{
		this.inputParserFactory = inputParserFactory;
	}

	public void setOutputMapperFactory(OutputMapperFactory outputMapperFactory)
	{
		this.outputMapperFactory = outputMapperFactory;
	}

	public void setStageInterfaceFactory(StageInterfaceFactoryImpl stageInterfaceFactory)
	{
		this.stageInterfaceFactory = stageInterfaceFactory;
	}

	public void setLogManager(WebServiceInvocationManager logManager)
	{
		this.logManager = logManager;
	}

	public void setSupportedContentTypes(List<String> supportedContentTypes)
	{
		this.supportedContentTypes = supportedContentTypes;
	}

	@Override
	public WebServiceInvoker create(WebServiceInvokerDefinition webServiceInvokerDefinition)
			throws ExternalWSRuntimeException
	{
		// Checked only when assertions are enabled. Without them, a null definition fails on its
		// first getter and is reported as unexpectedError.
		assert webServiceInvokerDefinition != null : "webServiceInvokerDefinition cannot be null";

		try
		{
			// A definition of another kind fails with ClassCastException and is reported as
			// unexpectedError.
			RestWebServiceInvokerDefinition restDefinition = (RestWebServiceInvokerDefinition) webServiceInvokerDefinition;

			// Its {name} placeholders are what RestWebServiceInvoker fills from the path
			// parameters.
			UriTemplate uriTemplate = new UriTemplate(restDefinition.getLocationURI());

			// One template per invoker, so the request factory and interceptors set below belong
			// to this invoker alone.
			RestTemplate template = new RestTemplate();

			// setup message converters
			List<HttpMessageConverter<?>> messageConverters = template.getMessageConverters();
			// Spring returns the template's live converter list, so changing a converter here
			// changes what the template uses.
			messageConverters.forEach((c) -> {
				if (c instanceof MappingJackson2HttpMessageConverter)
				{
					// This replaces the converter's default media types rather than adding to
					// them.
					List<MediaType> mediaTypes = supportedContentTypes.stream()
							.map(MediaType::valueOf).collect(Collectors.toList());
					((MappingJackson2HttpMessageConverter) c).setSupportedMediaTypes(mediaTypes);
				}
			});

			// Called inside the try so that a MalformedURLException from parsing the location maps
			// to the malformedUrl key.
			handleSecurity(restDefinition, template);

			MultiValueMap<String, String> httpHeaders = webServiceInvokerDefinition
					.getHttpHeaders();
			// add content-type and accept headers if present
			String requestFormat = restDefinition.getRequestFormat();
			// With no request format, any Content-Type already in the definition's headers stays
			// as it is.
			if (requestFormat != null)
			{
				// just override any content type that comes from the default
				// headers
				httpHeaders.put(CONTENT_TYPE, Collections.singletonList(requestFormat));
			}
			String responseFormat = restDefinition.getResponseFormat();
			if (responseFormat != null)
			{
				httpHeaders.put(ACCEPT, Collections.singletonList(responseFormat));
			}
			// setInterceptors replaces the template's interceptor list, so this interceptor
			// becomes the only one.
			if (httpHeaders != null && httpHeaders.size() > 0)
			{
				HeaderClientHttpRequestInterceptor interceptor = new HeaderClientHttpRequestInterceptor(
						httpHeaders);
				template.setInterceptors(Arrays
						.asList((new ClientHttpRequestInterceptor[] { interceptor })));
			}

			Mapper requestMapper = restDefinition.getRequestMapper();

			// The input parser comes from the request mapper and the output mapper from the
			// response parser. The stage interface receives the input parser as its only parser.
			DataNodeParser<DataMap> inputParser = inputParserFactory.create(requestMapper);
			DataNodeParser responseParser = restDefinition.getResponseParser();

			Mapper<List<DataMap>> outputMapper = outputMapperFactory.create(responseParser);

			StageInterface stageInterface = stageInterfaceFactory.create(webServiceInvokerDefinition,
					Arrays.asList(new DataNodeParser[] { inputParser }), outputMapper);

			// The response format is passed again so the invoker picks the body class that matches
			// the Accept header sent.
			return new RestWebServiceInvoker(webServiceInvokerDefinition,
					restDefinition.getResponseFormat(), inputParser, requestMapper, responseParser,
					outputMapper, stageInterface, restDefinition.getMethod(), uriTemplate, template,
					logManager);
		}
		catch (MalformedURLException e)
		{
			// Only the URL parsing in handleSecurity throws this, so it arises only for basic-auth
			// definitions.
			throw new ExternalWSRuntimeException(e,
					"pb.external.webservices.server.malformedUrl",
					Collections.singletonMap(URL, webServiceInvokerDefinition.getLocationURI()));
		}
		catch (ExternalWSRuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure is reported under unexpectedError, with its message as "error".
			throw new ExternalWSRuntimeException(e, "pb.server.error.unexpectedError",
					Collections.singletonMap("error", e.getMessage()));
		}
	}

	private void handleSecurity(RestWebServiceInvokerDefinition restDefinition,
			RestTemplate template) throws MalformedURLException, ExternalWSRuntimeException
	{
		SecurityDefinition securityDefinition = restDefinition.getSecurity();

		if (securityDefinition instanceof BasicAuthenticationSecurityDefinition)
		{
			BasicAuthenticationSecurityDefinition basicSecurityDefinition = (BasicAuthenticationSecurityDefinition) securityDefinition;
			// Parsed only for host and port, which scope the credentials. java.net.URL reports -1
			// as the port when the location gives none explicitly.
			URL url = new URL(restDefinition.getLocationURI());
			BasicAuthHttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new BasicAuthHttpComponentsClientHttpRequestFactory(
					url.getHost(), url.getPort(), basicSecurityDefinition.getUsername(),
					basicSecurityDefinition.getPassword());
			// The cast applies to getTimeout() before the multiplication, so the value becomes an
			// int in seconds and is then scaled. For example, 30 gives 30000 ms.
			int timeout = (int) restDefinition.getTimeout() * 1000;
			// The same value serves as the connect, read and connection-pool wait timeout. Only
			// this branch applies the definition's timeout; with NullSecurityDefinition the
			// template keeps its default request factory.
			clientHttpRequestFactory.setConnectTimeout(timeout);
			clientHttpRequestFactory.setReadTimeout(timeout);
			clientHttpRequestFactory.setConnectionRequestTimeout(timeout);
			template.setRequestFactory(clientHttpRequestFactory);
		}
		else if (securityDefinition instanceof NullSecurityDefinition)
		{
			logger.debug("Using no security");
		}
		else
		{
			// Any other security type is rejected, with its type under the "type" key.
			throw new ExternalWSRuntimeException(
					"Unsupported security type for REST web service: "
							+ securityDefinition.getType(),
					"pb.external.webservices.server.unsupportedSecurityType",
					Collections.singletonMap(TYPE, securityDefinition.getType()));
		}
	}

}
