/*
 * Settings of one SOAP operation, added to the shared ones: the SOAPAction value, the SOAP
 * version, and mappers and a parser that work on DOMSource. As a result, the request body, the
 * optional headers and the response are all handled as XML trees.
 */
package com.pb.spectrum.platform.stages.externalws.api;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import javax.xml.transform.dom.DOMSource;

/**
 * A SOAP operation. The transport is the SOAP version's name ("SOAP 1.1" or "SOAP 1.2"); the
 * headers mapper is optional.
 */
public class SoapWebServiceInvokerDefinition extends WebServiceInvokerDefinition
{
	private String soapAction;
	private String operationTransport;
	/**
	 * The request mapper and the headers mapper each build a DOMSource from record data; only the
	 * headers mapper may be left null.
	 */
	private Mapper<DOMSource> requestMapper;
	private Mapper<DOMSource> headersMapper;
	/**
	 * Reads the response DOMSource back into record data.
	 */
	private DataNodeParser<DOMSource> responseParser;

	public String getSoapAction()
	{
		return soapAction;
	}

	public void setSoapAction(String soapAction)
	{
		this.soapAction = soapAction;
	}

	public String getOperationTransport()
	{
		return operationTransport;
	}

	public void setOperationTransport(String operationTransport)
	{
		this.operationTransport = operationTransport;
	}

	public Mapper<DOMSource> getRequestMapper()
	{
		return requestMapper;
	}

	public void setRequestMapper(Mapper<DOMSource> requestMapper)
	{
		this.requestMapper = requestMapper;
	}

	public Mapper<DOMSource> getHeadersMapper()
	{
		return headersMapper;
	}

	public void setHeadersMapper(Mapper<DOMSource> headersMapper)
	{
		this.headersMapper = headersMapper;
	}

	public DataNodeParser<DOMSource> getResponseParser()
	{
		return responseParser;
	}

	public void setResponseParser(DataNodeParser<DOMSource> responseParser)
	{
		this.responseParser = responseParser;
	}
}
