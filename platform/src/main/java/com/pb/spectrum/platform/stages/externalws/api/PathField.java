package com.pb.spectrum.platform.stages.externalws.api;

/**
 * One path variable or query parameter of a REST call: the value is read from the input field
 * inputName and sent under fieldName, or the default is sent when the input has no value.
 */
public class PathField
{
	private String inputName;
	private String fieldName;
	private boolean hasDefault;
	private String defaultValue;

	public PathField()
	{
	}

	public PathField(String inputName, String fieldName)
	{
		this.inputName = inputName;
		this.fieldName = fieldName;
	}

	public String getInputName()
	{
		return inputName;
	}

	public void setInputName(String inputName)
	{
		this.inputName = inputName;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	public boolean isHasDefault()
	{
		return hasDefault;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	/**
	 * Setting a default value also marks the field as having one.
	 */
	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
		this.hasDefault = true;
	}
}
