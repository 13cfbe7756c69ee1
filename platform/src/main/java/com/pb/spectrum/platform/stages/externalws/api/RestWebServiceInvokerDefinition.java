/*
 * Settings of one REST call, added to the shared location, timeout, security and headers. They
 * cover the HTTP method, the request and response media types, the path and query parameter
 * bindings, and a mapper and parser. The mapper turns record data into the request body, and the
 * parser turns the response body back into data. The example sets every field except the two
 * parameter lists.
 */
package com.pb.spectrum.platform.stages.externalws.api;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * A REST call: the location is a URI template whose variables come from the path parameters.
 * Formats are media types ("application/json", "application/xml", "text/plain").
 */
public class RestWebServiceInvokerDefinition extends WebServiceInvokerDefinition
{
	/**
	 * The method is GET unless it is set otherwise.
	 */
	private HttpMethod method = HttpMethod.GET;
	private String requestFormat;
	private String responseFormat;
	/**
	 * Both lists start empty, and their getters return the live lists, so callers can add to them
	 * in place. Each setter replaces its list and stores null as given.
	 */
	private List<PathField> pathParameters = new ArrayList<>();
	private List<PathField> queryParameters = new ArrayList<>();
	private Mapper<Object> requestMapper;
	private DataNodeParser<Object> responseParser;

	public HttpMethod getMethod()
	{
		return method;
	}

	public void setMethod(HttpMethod method)
	{
		this.method = method;
	}

	public String getRequestFormat()
	{
		return requestFormat;
	}

	public void setRequestFormat(String requestFormat)
	{
		this.requestFormat = requestFormat;
	}

	public String getResponseFormat()
	{
		return responseFormat;
	}

	public void setResponseFormat(String responseFormat)
	{
		this.responseFormat = responseFormat;
	}

	public List<PathField> getPathParameters()
	{
		return pathParameters;
	}

	public void setPathParameters(List<PathField> pathParameters)
	{
		this.pathParameters = pathParameters;
	}

	public List<PathField> getQueryParameters()
	{
		return queryParameters;
	}

	public void setQueryParameters(List<PathField> queryParameters)
	{
		this.queryParameters = queryParameters;
	}

	public Mapper<Object> getRequestMapper()
	{
		return requestMapper;
	}

	public void setRequestMapper(Mapper<Object> requestMapper)
	{
		this.requestMapper = requestMapper;
	}

	public DataNodeParser<Object> getResponseParser()
	{
		return responseParser;
	}

	public void setResponseParser(DataNodeParser<Object> responseParser)
	{
		this.responseParser = responseParser;
	}
}
