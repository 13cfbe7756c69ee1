/*
 * JSON body for GET and PUT /expiration/notification. It holds the enabled flag, the
 * days-to-expire window and the destination email list. A new instance starts as false, 0 and
 * null. The PUT handler writes each field to the manager, and the GET handler fills it with the
 * list replaced by an empty, sorted list when none is stored.
 */
package com.pb.spectrum.platform.server.config.rest.managers.expiration;

import java.util.List;

public class NotificationConfiguration {
    private boolean notificationEnabled;
    private int daysToExpire;
    private List<String> destinationEmails;

    public int getDaysToExpire() {
        return daysToExpire;
    }

    public void setDaysToExpire(int daysToExpire) {
        this.daysToExpire = daysToExpire;
    }

    public List<String> getDestinationEmails() {
        return destinationEmails;
    }

    public void setDestinationEmails(List<String> destinationEmails) {
        this.destinationEmails = destinationEmails;
    }

    public boolean getNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }
}
