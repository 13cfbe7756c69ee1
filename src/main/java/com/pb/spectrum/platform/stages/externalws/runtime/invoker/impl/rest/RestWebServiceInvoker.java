/*
 * Calls one REST endpoint per request. doInvoke first builds the target URI: path variables in the
 * URI template are filled from the parameters map, falling back to field defaults, and a
 * URL-encoded query string is appended. It then dispatches on the configured HTTP method to the
 * RestTemplate. GET and POST return the response body converted to the class chosen from the
 * response format at construction, while PUT and DELETE return null. Failures are rethrown as
 * WebServiceInvocationException.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.PathField;
import com.pb.spectrum.platform.stages.externalws.api.RestWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvocationException;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.WebServiceInvocationManager;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.WebServiceInvokerImpl;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

public class RestWebServiceInvoker extends WebServiceInvokerImpl<Object, Object>
{
	private final static Logger logger = LoggerFactory.getLogger(RestWebServiceInvoker.class);

	public static final String APPLICATION_JSON_TYPE = "application/json";
	public static final String APPLICATION_XML_TYPE = "application/xml";
	public static final String TEXT_PLAIN_TYPE = "text/plain";
	public static final String WILDCARD_TYPE = "*/*";

	private HttpMethod method;
	private UriTemplate uriTemplate;
	private List<PathField> pathParameters;
	private List<PathField> queryParameters;
	private RestTemplate template;
	/**
	 * Fixed at construction from the response format; it is the body class that GET and POST ask
	 * the template to convert into.
	 */
	private Class<? extends Object> responseType;
	private Map<String, Class<?>> responseTypes;

	public RestWebServiceInvoker(WebServiceInvokerDefinition definition, String responseFormat,
			DataNodeParser<DataMap> inputParser, Mapper<Object> requestMapper,
			DataNodeParser<Object> responseParser, Mapper<List<DataMap>> outputMapper,
			StageInterface stageInterface, HttpMethod method, UriTemplate uriTemplate,
			RestTemplate template, WebServiceInvocationManager logManager)
	{
		super(definition, inputParser, requestMapper, responseParser, outputMapper, stageInterface,
				logManager);

		// The definition must be a RestWebServiceInvokerDefinition, or the constructor fails with
		// ClassCastException.
		RestWebServiceInvokerDefinition restWebServiceInvokerDefinition = (RestWebServiceInvokerDefinition) definition;

		this.method = method;
		this.uriTemplate = uriTemplate;
		this.pathParameters = restWebServiceInvokerDefinition.getPathParameters();
		this.queryParameters = restWebServiceInvokerDefinition.getQueryParameters();
		this.template = template;

		responseTypes = new HashMap<>();
		responseTypes.put(APPLICATION_JSON_TYPE, JsonNode.class);
		responseTypes.put(APPLICATION_XML_TYPE, DOMSource.class);
		responseTypes.put(TEXT_PLAIN_TYPE, String.class);

		responseType = getType(responseFormat);
	}

	/**
	 * HashMap accepts a null key, so a null format also yields String, as does
	 * "application/json;charset=UTF-8".
	 */
	private Class<?> getType(String format)
	{
		Class<?> type = responseTypes.get(format);
		return type != null ? type : String.class;
	}

	public RestTemplate getTemplate()
	{
		return template;
	}

	@Override
	public void init()
	{
		logger.debug("Initializing soap web service invoker");
	}

	@Override
	protected Object doInvoke(Map parameters, Object request) throws WebServiceInvocationException
	{
		logger.debug("Invoking REST web service");
		try
		{
			// Built inside the try, so template expansion, URI syntax and required-field errors
			// reach the catch blocks below.
			URI uri = buildURI(parameters);

			switch (method)
			{
				case GET:
					ResponseEntity response = template.getForEntity(uri, responseType);
					return response.getBody();
				case POST:
					ResponseEntity responseForentity = template.postForEntity(uri, request,
							responseType);
					return responseForentity.getBody();
				case PUT:
					// Any body PUT or DELETE gets back is discarded, so callers receive null for
					// these methods.
					template.put(uri, request);
					return null;
				case DELETE:
					template.delete(uri);
					return null;
				default:
					break;
			}
		}
		catch (HttpClientErrorException e)
		{
			// 4xx client errors keep the original exception as cause. Every other failure goes to
			// the next catch, including the required-field exception from buildURI, and keeps only
			// its message with the F/Failed codes.
			throw new WebServiceInvocationException(e);
		}
		catch (Exception e)
		{
			throw new WebServiceInvocationException(e.getMessage(), "F", "Failed");
		}

		// Reached only for methods other than GET, POST, PUT and DELETE.
		throw new WebServiceInvocationException("Unsupported HTTP method: " + method, "F", "Failed");
	}

	private URI buildURI(Map parameters)
			throws URISyntaxException, UnsupportedEncodingException, WebServiceInvocationException
	{
		URI uri;
		// With no parameters the template is used as written, so path variables are never filled.
		if (parameters != null)
		{
			Map<String, Object> mappedParameters = new HashMap<>();

			if (pathParameters != null && pathParameters.size() > 0)
			{
				for (PathField pathField : pathParameters)
				{
					// Looked up by input name but stored under field name. For example, input
					// "cid", field "id", template "/customers/{id}" and cid=42 give
					// "/customers/42".
					Object value = parameters.get(pathField.getInputName());
					if (value == null)
					{
						if (pathField.isHasDefault())
						{
							value = pathField.getDefaultValue();
						}
						else
						{
							throw new WebServiceInvocationException(
									"Required field is not provided: " + pathField.getFieldName(),
									"F", "Required field not provided");
						}
					}
					mappedParameters.put(pathField.getFieldName(), value);
				}
			}

			// Spring's UriTemplate.expand(Map) throws IllegalArgumentException when a template
			// variable has no entry in the map; doInvoke wraps that as a failure.
			uri = uriTemplate.expand(mappedParameters);
		}
		else
		{
			// java.net.URI rejects '{' and '}', so a template that still contains placeholders
			// fails here with URISyntaxException.
			uri = new URI(uriTemplate.toString());
		}

		// Runs in both branches, so query defaults are applied even when no path expansion took
		// place.
		String queryString = buildQueryString(parameters);

		if (!queryString.isEmpty())
		{
			uri = new URI(uri.toString() + "?" + queryString);
		}

		return uri;
	}

	private String buildQueryString(Map parameters) throws UnsupportedEncodingException
	{
		// Returning an empty string makes buildURI skip appending the "?".
		if (queryParameters == null || queryParameters.size() == 0)
		{
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (PathField queryParam : queryParameters)
		{
			Object value = parameters != null ? parameters.get(queryParam.getInputName()) : null;
			// Unlike path fields, a query field with neither a value nor a default is silently
			// left out.
			if (value == null && queryParam.isHasDefault())
			{
				value = queryParam.getDefaultValue();
			}

			if (value != null)
			{
				if (builder.length() > 0)
				{
					builder.append("&");
				}
				// Only the value is form-encoded, and the name is appended as is. For example, "a
				// b&c" becomes "a+b%26c", so a field "q" yields "q=a+b%26c".
				builder.append(queryParam.getFieldName()).append("=")
						.append(URLEncoder.encode(value.toString(), "UTF-8"));
			}
		}

		return builder.toString();
	}
}
