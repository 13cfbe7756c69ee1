/*
 * Carries a user name and password for HTTP Basic authentication; getType reports "Basic".
 */
package com.pb.spectrum.platform.stages.externalws.api;

/**
 * HTTP Basic authentication with a user name and password.
 */
public class BasicAuthenticationSecurityDefinition extends SecurityDefinition
{
	public static final String TYPE = "Basic";

	private String username;
	private String password;

	public BasicAuthenticationSecurityDefinition()
	{
	}

	/**
	 * Neither argument is checked: null or empty values are stored as given, and the no-argument
	 * constructor leaves both null.
	 */
	public BasicAuthenticationSecurityDefinition(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
