package com.pb.spectrum.platform.server.config.core.notification;

import com.pb.spectrum.platform.server.config.api.notification.Notification;

/**
 * A test notification, and the SMTP settings to try it with (none: the stored ones).
 */
public class SmtpTransportNotificationWrapper {

    private Notification notification;
    private SmtpTransport smtpTransport;

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public SmtpTransport getSmtpTransport() {
        return smtpTransport;
    }

    public void setSmtpTransport(SmtpTransport smtpTransport) {
        this.smtpTransport = smtpTransport;
    }
}
