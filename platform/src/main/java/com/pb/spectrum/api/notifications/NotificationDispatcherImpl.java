package com.pb.spectrum.api.notifications;

/** The notification sender handed to deployed modules. */
public class NotificationDispatcherImpl implements NotificationDispatcher {
}
