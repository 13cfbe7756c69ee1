package com.pb.spectrum.platform.stages.externalws.runtime.invoker;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * A failed call of the external web service, with the status code and description the stage
 * reports for the record.
 */
public class WebServiceInvocationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public static final String FAILED = "F";

	private final String code;
	private final String description;

	/**
	 * An HTTP error keeps its status text as the description.
	 */
	public WebServiceInvocationException(Throwable cause)
	{
		super(cause.getMessage(), cause);
		this.code = FAILED;
		this.description = cause instanceof HttpStatusCodeException
				? ((HttpStatusCodeException) cause).getStatusText()
				: cause.getMessage();
	}

	public WebServiceInvocationException(String message, String code, String description)
	{
		super(message);
		this.code = code;
		this.description = description;
	}

	public String getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}
}
