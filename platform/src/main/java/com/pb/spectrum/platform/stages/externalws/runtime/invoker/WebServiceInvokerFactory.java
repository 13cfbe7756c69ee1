/*
 * Builds a WebServiceInvoker from its definition and reports failure to build as
 * ExternalWSRuntimeException.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker;

import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;

public interface WebServiceInvokerFactory
{
	WebServiceInvoker create(WebServiceInvokerDefinition webServiceInvokerDefinition) throws ExternalWSRuntimeException;
}
