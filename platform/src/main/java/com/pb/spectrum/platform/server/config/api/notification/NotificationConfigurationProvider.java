package com.pb.spectrum.platform.server.config.api.notification;

/** Sends notifications through the configured mail server. */
public interface NotificationConfigurationProvider {
    void send(Notification notification) throws NotificationConfigurationException;
}
