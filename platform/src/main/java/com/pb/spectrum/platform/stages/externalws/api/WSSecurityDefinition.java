/*
 * Credentials for a WS-Security UsernameToken; getType reports "WSSecurity".
 */
package com.pb.spectrum.platform.stages.externalws.api;

/**
 * WS-Security UsernameToken. The password type is a WSS4J name, "PasswordText" (the default) or
 * "PasswordDigest".
 */
public class WSSecurityDefinition extends SecurityDefinition
{
	public static final String TYPE = "WSSecurity";

	private String username;
	private String password;
	/**
	 * A definition that never calls setPasswordType keeps PasswordText. The setter stores any
	 * string without checking it.
	 */
	private String passwordType = "PasswordText";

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

	public String getPasswordType()
	{
		return passwordType;
	}

	public void setPasswordType(String passwordType)
	{
		this.passwordType = passwordType;
	}
}
