package com.pb.spectrum.platform.server.config.api.notification;

public interface NotificationConfigurationProvider {
}
