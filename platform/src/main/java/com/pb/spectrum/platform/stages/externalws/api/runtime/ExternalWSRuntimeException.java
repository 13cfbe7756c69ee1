/*
 * Unchecked failure that carries a message key and its own copy of the arguments, so later changes
 * to the caller's map do not alter the exception.
 */
package com.pb.spectrum.platform.stages.externalws.api.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A failure of the external web-service stage, with the message key and the arguments a client
 * localizes it with.
 */
public class ExternalWSRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final String messageKey;
	private final Map<String, Object> arguments;

	public ExternalWSRuntimeException(Throwable cause, String messageKey, Map<String, ?> arguments)
	{
		// Reuses the cause's message, so a null cause throws NullPointerException here.
		super(cause.getMessage(), cause);
		this.messageKey = messageKey;
		this.arguments = copy(arguments);
	}

	public ExternalWSRuntimeException(String message, String messageKey, Map<String, ?> arguments)
	{
		super(message);
		this.messageKey = messageKey;
		this.arguments = copy(arguments);
	}

	private static Map<String, Object> copy(Map<String, ?> arguments)
	{
		// A null map becomes an immutable empty map, so getArguments never returns null. Otherwise
		// the arguments are copied into a new HashMap, which getArguments returns as it is.
		return arguments == null ? Collections.<String, Object>emptyMap() : new HashMap<String, Object>(arguments);
	}

	public String getMessageKey()
	{
		return messageKey;
	}

	public Map<String, Object> getArguments()
	{
		return arguments;
	}
}
