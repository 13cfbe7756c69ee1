package com.pb.spectrum.api.notifications;

/** Sends notifications (mail) for deployed modules and stages. */
public interface NotificationDispatcher {
}
