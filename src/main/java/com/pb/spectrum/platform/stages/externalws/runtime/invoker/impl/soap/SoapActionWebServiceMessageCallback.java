package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.soap;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.soap.SoapMessage;

/**
 * Sets the operation's SOAP action on each request (the SOAPAction header for SOAP 1.1, the
 * action parameter of the content type for SOAP 1.2). An empty action sets nothing.
 */
public class SoapActionWebServiceMessageCallback implements WebServiceMessageCallback
{
	private final String soapAction;

	public SoapActionWebServiceMessageCallback(String soapAction)
	{
		this.soapAction = soapAction;
	}

	@Override
	public void doWithMessage(WebServiceMessage message) throws IOException, TransformerException
	{
		if (soapAction != null && !soapAction.isEmpty())
		{
			((SoapMessage) message).setSoapAction(soapAction);
		}
	}
}
