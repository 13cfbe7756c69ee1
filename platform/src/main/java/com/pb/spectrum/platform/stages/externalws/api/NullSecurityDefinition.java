/*
 * Stands for calls made without credentials; WebServiceInvokerDefinition starts with this as its
 * security.
 */
package com.pb.spectrum.platform.stages.externalws.api;

/**
 * No authentication.
 */
public class NullSecurityDefinition extends SecurityDefinition
{
	public static final String TYPE = "None";

	@Override
	public String getType()
	{
		return TYPE;
	}
}
