package com.pb.spectrum.platform.stages.externalws.api;

/**
 * How an invoker authenticates against the external web service.
 */
public abstract class SecurityDefinition
{
	/**
	 * The name of the security kind, used in error messages.
	 */
	public abstract String getType();
}
