/*
 * Keeps notification transports in memory by id and sends mail through JavaMail over SMTP. Both
 * storing and sending first check that the host is set and the port is in range.
 * send(Notification) takes the earliest stored transport under the lock, then sends outside it.
 * Each send builds its own mail Session from the transport's settings, with a login only when a
 * username is given, and wraps any JavaMail failure in a NotificationConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.notification;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;

/**
 * The notification transports, kept in memory by id, and mail sent through an SMTP server
 * (JavaMail; a user name means the server wants a login). The runtime's notifications go
 * through the first stored transport.
 */
public class NotificationConfigurationManagerImpl implements NotificationConfigurationManager, NotificationConfigurationProvider {

    /**
     * Connection and read timeouts in milliseconds, kept as a string because Properties values are
     * strings.
     */
    private static final String TIMEOUT = "30000";

    /**
     * Insertion order matters: saving a new id appends it, and saving an existing id again
     * replaces the value but keeps its original place, so the "first" transport stays the first
     * one ever saved.
     */
    private final Map<String, Transport> transports = new LinkedHashMap<String, Transport>();

    public synchronized Transport getTransport(String id) {
        return transports.get(id);
    }

    public void saveTransport(Transport transport) throws NotificationConfigurationException {
        // Checked before locking, so an invalid transport is never stored.
        check(transport);
        synchronized (this) {
            transports.put(transport.getId(), transport);
        }
    }

    public void send(Notification notification) throws NotificationConfigurationException {
        Transport transport;
        synchronized (this) {
            // Only the choice of transport is made under the lock; the slow SMTP exchange happens
            // outside it and does not block other callers.
            Iterator<Transport> stored = transports.values().iterator();
            transport = stored.hasNext() ? stored.next() : null;
        }
        send(notification, transport);
    }

    public void send(Notification notification, Transport transport) throws NotificationConfigurationException {
        // Null here also covers send(Notification) when no transport is stored.
        if (transport == null) {
            throw new NotificationConfigurationException("No mail server is configured");
        }
        check(transport);
        if (notification == null || notification.getDestinations() == null || notification.getDestinations().isEmpty()) {
            throw new NotificationConfigurationException("The notification has no destination");
        }
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", transport.getHostname());
        properties.setProperty("mail.smtp.port", Integer.toString(transport.getPort()));
        properties.setProperty("mail.smtp.connectiontimeout", TIMEOUT);
        properties.setProperty("mail.smtp.timeout", TIMEOUT);
        final String username = transport.getUsername();
        final String password = transport.getPassword();
        // A blank or whitespace-only username means no login; the password is then ignored, even
        // if set.
        boolean login = !isEmpty(username);
        properties.setProperty("mail.smtp.auth", Boolean.toString(login));
        Authenticator authenticator = !login ? null : new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        };
        try {
            // Session.getInstance builds a new session for these properties each time, not the
            // shared default one.
            MimeMessage message = new MimeMessage(Session.getInstance(properties, authenticator));
            // With a blank sender address the From header is not set here.
            if (!isEmpty(transport.getFromAddress())) {
                message.setFrom(new InternetAddress(transport.getFromAddress()));
            }
            for (String destination : notification.getDestinations()) {
                // Each destination is parsed; a malformed address throws before anything is sent.
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(destination));
            }
            message.setSubject(notification.getSubject(), "UTF-8");
            // A null message body becomes empty text.
            message.setText(notification.getMessage() != null ? notification.getMessage() : "", "UTF-8");
            message.setSentDate(new Date());
            javax.mail.Transport.send(message);
        } catch (MessagingException e) {
            throw new NotificationConfigurationException("Cannot send the notification: " + e.getMessage(), e);
        }
    }

    private static void check(Transport transport) throws NotificationConfigurationException {
        if (isEmpty(transport.getHostname())) {
            throw new NotificationConfigurationException("The mail server's host name is missing");
        }
        // Rejects ports outside 1 to 65535, such as an unset 0 or 70000.
        if (transport.getPort() < 1 || transport.getPort() > 65535) {
            throw new NotificationConfigurationException("Invalid mail server port: " + transport.getPort());
        }
    }

    private static boolean isEmpty(String value) {
        // Trimming makes a value of spaces count as empty.
        return value == null || value.trim().isEmpty();
    }
}
