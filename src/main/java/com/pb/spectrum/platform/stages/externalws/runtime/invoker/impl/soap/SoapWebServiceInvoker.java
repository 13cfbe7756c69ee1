/*
 * Sends the mapped request as the body of a SOAP message through a Spring WebServiceTemplate and
 * returns the response body as a DOM source. When a header parser is set, the call's parameters
 * are parsed and mapped into a header fragment before sending. The request callback applies the
 * configured callback first and then copies that fragment into the SOAP header. A SOAP fault
 * becomes a failed invocation carrying the fault text, any other Spring web service error becomes
 * a generic failure, and an exchange with no response yields null.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.soap;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvocationException;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.WebServiceInvocationManager;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.WebServiceInvokerImpl;

import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ws.WebServiceException;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.client.SoapFaultClientException;

/**
 * Sends the mapped request as the SOAP body (with the mapped headers, if any) and returns the
 * response body; a SOAP fault fails the call, a one-way operation returns nothing.
 */
public class SoapWebServiceInvoker extends WebServiceInvokerImpl<DOMSource, DOMSource>
{
	private static final Logger logger = LoggerFactory.getLogger(SoapWebServiceInvoker.class);

	/**
	 * Optional: when it is null, no header is built and headersMapper is never consulted.
	 */
	private final DataNodeParser<DataMap> headerParser;
	private final Mapper<DOMSource> headersMapper;
	private final WebServiceTemplate template;
	private final WebServiceMessageCallback callback;

	public SoapWebServiceInvoker(WebServiceInvokerDefinition definition, DataNodeParser<DataMap> headerParser,
			Mapper<DOMSource> headersMapper, DataNodeParser<DataMap> inputParser, Mapper<DOMSource> requestMapper,
			DataNodeParser<DOMSource> responseParser, Mapper<List<DataMap>> outputMapper,
			StageInterface stageInterface, WebServiceTemplate template, WebServiceMessageCallback callback,
			WebServiceInvocationManager logManager)
	{
		super(definition, inputParser, requestMapper, responseParser, outputMapper, stageInterface, logManager);
		this.headerParser = headerParser;
		this.headersMapper = headersMapper;
		this.template = template;
		this.callback = callback;
	}

	@Override
	public void init()
	{
		logger.debug("Initializing soap web service invoker");
	}

	@Override
	protected DOMSource doInvoke(Map<String, Object> parameters, DOMSource request) throws WebServiceInvocationException
	{
		logger.debug("Invoking SOAP web service");
		// The header is mapped once per call, before the callback runs, so a mapping error
		// surfaces before anything is sent; the cast requires the parameters to be a DataMap.
		DOMSource header = headerParser != null ? headersMapper.map(headerParser.parse((DataMap) parameters)) : null;
		WebServiceMessageCallback requestCallback = message -> {
			// The configured callback runs first, for example to set the SOAP action, and only
			// then is the header content written.
			callback.doWithMessage(message);
			if (header != null)
			{
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.transform(header, ((SoapMessage) message).getSoapHeader().getResult());
			}
		};
		DOMResult result = new DOMResult();
		try
		{
			// The template returns false when the exchange produced no response message, as a
			// one-way operation does, so null is returned instead of a DOMSource wrapping an empty
			// result.
			if (!template.sendSourceAndReceiveToResult(request, requestCallback, result))
			{
				return null;
			}
		}
		catch (SoapFaultClientException e)
		{
			// The fault string or reason is used both as the exception message and as its detail
			// text.
			throw new WebServiceInvocationException(e.getFaultStringOrReason(), WebServiceInvocationException.FAILED,
					e.getFaultStringOrReason());
		}
		catch (WebServiceException e)
		{
			throw new WebServiceInvocationException(e.getMessage(), WebServiceInvocationException.FAILED, "Failed");
		}
		return new DOMSource(result.getNode());
	}
}
