/*
 * An ExpirationInfo extended with a module name, a database resource name and a sendNotification
 * flag. The expiration REST service uses it as the request and response body for per-resource
 * notification settings. The three-argument constructor copies only the date, name and warning
 * period from another ExpirationInfo.
 */
package com.pb.spectrum.platform.server.config.rest.managers.expiration;

import com.g1.dcg.component.ExpirationInfo;

public class DataExpirationInfo extends ExpirationInfo {

	private String module;
	private String databaseResource;
	/**
	 * Starts as true, so an instance built with the no-argument constructor asks for notification
	 * unless setSendNotification(false) is called.
	 */
	private boolean sendNotification = true;

	public DataExpirationInfo() {
	}

	public DataExpirationInfo(String module, String databaseResource, ExpirationInfo expirationInfo) {
		this.module = module;
		this.databaseResource = databaseResource;
		setDate(expirationInfo.getDate());
		setName(expirationInfo.getName());
		setWarningPeriod(expirationInfo.getWarningPeriod());
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getDatabaseResource() {
		return databaseResource;
	}

	public void setDatabaseResource(String databaseResource) {
		this.databaseResource = databaseResource;
	}

	public boolean getSendNotification() {
		return sendNotification;
	}

	public void setSendNotification(boolean sendNotification) {
		this.sendNotification = sendNotification;
	}

}
