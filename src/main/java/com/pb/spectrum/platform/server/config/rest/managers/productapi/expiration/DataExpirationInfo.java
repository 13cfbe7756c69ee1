package com.pb.spectrum.platform.server.config.rest.managers.productapi.expiration;

import com.g1.dcg.component.ExpirationInfo;

/**
 * DataExpirationInfo is used to marshall the DataExpiration report, both
 * directions.
 */
public class DataExpirationInfo extends ExpirationInfo {

    private String module;
    private String databaseResource;
    private boolean sendNotification = true;

    /**
     * The default constructor
     */
    public DataExpirationInfo() {
    }

    /**
     * Constructor that sets the module and database resource and copies the
     * date, name and warning period from the given expiration info.
     */
    public DataExpirationInfo(String module, String databaseResource, ExpirationInfo info) {
        this.module = module;
        this.databaseResource = databaseResource;
        setDate(info.getDate());
        setName(info.getName());
        setWarningPeriod(info.getWarningPeriod());
    }

    /**
     * @return the module
     */
    public String getModule() {
        return module;
    }

    /**
     * @param module the module to set
     */
    public void setModule(String module) {
        this.module = module;
    }

    /**
     * @return the database resource
     */
    public String getDatabaseResource() {
        return databaseResource;
    }

    /**
     * @param databaseResource the database resource to set
     */
    public void setDatabaseResource(String databaseResource) {
        this.databaseResource = databaseResource;
    }

    public boolean getSendNotification() {
        return this.sendNotification;
    }

    /**
     * @param sendNotification whether a notification should be sent
     */
    public void setSendNotification (boolean sendNotification){
        this.sendNotification = sendNotification;
    }

}
