package com.pb.spectrum.platform.server.config.core.notification;

import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;

/**
 * The stored notification transports, and sending through one of them.
 */
public interface NotificationConfigurationManager {

    /** The transport of that id, or null. */
    Transport getTransport(String id) throws NotificationConfigurationException;

    void saveTransport(Transport transport) throws NotificationConfigurationException;

    void send(Notification notification, Transport transport) throws NotificationConfigurationException;
}
