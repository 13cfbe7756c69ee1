package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl;

import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvocationException;

/**
 * Keeps the log of external web-service calls: one entry per call, with the request sent, the
 * response received (null on failure) and how long the call took.
 */
public interface WebServiceInvocationManager
{
	void invocationCompleted(WebServiceInvokerDefinition definition, Object request, Object response,
			long elapsedMillis, WebServiceInvocationException failure);
}
