/*
 * Defines the flat JSON payload for the test add endpoint. Every field, including the runnable and
 * condition types, is a plain string handed to the task manager unchanged, with no enum parsing or
 * XML conversion, unlike ScheduledTask.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule;

public class Task {
	String name;
	String userName;
	String runnableType;
	String conditionType;
	/**
	 * Passed to the manager in the position where ScheduledTask's path passes schedule XML.
	 */
	String conditionXml;
	String runnableXml;
    boolean enabled;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRunnableType() {
		return runnableType;
	}

	public void setRunnableType(String runnableType) {
		this.runnableType = runnableType;
	}

	public String getConditionType() {
		return conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}

	public String getConditionXml() {
		return conditionXml;
	}

	public void setConditionXml(String conditionXml) {
		this.conditionXml = conditionXml;
	}

	public String getRunnableXml() {
		return runnableXml;
	}

	public void setRunnableXml(String runnableXml) {
		this.runnableXml = runnableXml;
	}

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
