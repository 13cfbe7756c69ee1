package com.pb.spectrum.platform.server.config.core.notification;

/**
 * Mail sent through an SMTP server.
 */
public class SmtpTransport extends Transport {
}
