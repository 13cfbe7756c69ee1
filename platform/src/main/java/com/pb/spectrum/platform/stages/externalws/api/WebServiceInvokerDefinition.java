package com.pb.spectrum.platform.stages.externalws.api;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * What every invoker needs: where the service is, how long to wait (seconds), how to
 * authenticate and which HTTP headers to send. The header map is never null, since the factories
 * add to it.
 */
public abstract class WebServiceInvokerDefinition
{
	private String locationURI;
	private long timeout;
	private SecurityDefinition security = new NullSecurityDefinition();
	private MultiValueMap<String, String> httpHeaders = new LinkedMultiValueMap<>();

	public String getLocationURI()
	{
		return locationURI;
	}

	public void setLocationURI(String locationURI)
	{
		this.locationURI = locationURI;
	}

	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	public SecurityDefinition getSecurity()
	{
		return security;
	}

	public void setSecurity(SecurityDefinition security)
	{
		this.security = security;
	}

	public MultiValueMap<String, String> getHttpHeaders()
	{
		return httpHeaders;
	}

	public void setHttpHeaders(MultiValueMap<String, String> httpHeaders)
	{
		this.httpHeaders = httpHeaders != null ? httpHeaders : new LinkedMultiValueMap<>();
	}
}
