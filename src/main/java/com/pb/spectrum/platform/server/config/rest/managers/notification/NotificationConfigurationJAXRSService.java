/*
 * Exposes REST endpoints under /notification for reading, saving and testing a single SMTP
 * transport, stored under id 1 through NotificationConfigurationManager. Saving merges the
 * submitted transport with the stored one, so blank fields keep their current values. Testing
 * sends a notification over either the submitted transport or the stored one. Every
 * NotificationConfigurationException is logged and turned into a 500 response whose plain-text
 * body is the exception message. The manager setter must be called before the endpoints are used.
 */
package com.pb.spectrum.platform.server.config.rest.managers.notification;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.core.notification.NotificationConfigurationManager;
import com.pb.spectrum.platform.server.config.core.notification.SmtpTransport;
import com.pb.spectrum.platform.server.config.core.notification.SmtpTransportNotificationWrapper;
import com.pb.spectrum.platform.server.config.core.notification.Transport;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Path("/notification")
@Manager
public class NotificationConfigurationJAXRSService {
    private static final Logger log = LoggerFactory.getLogger(NotificationConfigurationJAXRSService.class);
    /**
     * Fixed id under which the SMTP transport is read and saved; saveTransport overwrites any id
     * sent by the client.
     */
    private static final String DEFAULT_TRANSPORT_ID = "1";
    private static final String DEFAULT_TRANSPORT_NAME = "SMTP";

    private NotificationConfigurationManager notificationConfigurationManager;

    public void setNotificationConfigurationManager(NotificationConfigurationManager notificationConfigurationManager) {
        this.notificationConfigurationManager = notificationConfigurationManager;
    }

    @GET
    @Path("/smtp")
    @Produces(MediaType.APPLICATION_JSON)
    public SmtpTransport getSmtpTransport() {
        try {
            return (SmtpTransport) notificationConfigurationManager.getTransport(DEFAULT_TRANSPORT_ID);
        } catch (NotificationConfigurationException e) {
            log.error("Error getSmtpTransport", e); //$NON-NLS-1$
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("/smtp")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveTransport(SmtpTransport transport) {
        try {
            // The client's id and name are replaced, so every save targets the one default
            // transport.
            transport.setId(DEFAULT_TRANSPORT_ID);
            transport.setName(DEFAULT_TRANSPORT_NAME);
            SmtpTransport existTransport = (SmtpTransport) notificationConfigurationManager.getTransport(DEFAULT_TRANSPORT_ID);
            // With no stored transport, the submitted values are saved as given.
            if (existTransport != null) {
                // Spring's StringUtils.isEmpty is true for null or an empty string, so omitted
                // fields, including the password, keep their stored values and a client can resend
                // the form without the password.
                if (StringUtils.isEmpty(transport.getHostname())) {
                    transport.setHostname(existTransport.getHostname());
                }

                if (StringUtils.isEmpty(transport.getUsername())) {
                    transport.setUsername(existTransport.getUsername());
                }

                if (StringUtils.isEmpty(transport.getPassword())) {
                    transport.setPassword(existTransport.getPassword());
                }

                if (StringUtils.isEmpty(transport.getFromAddress())) {
                    transport.setFromAddress(existTransport.getFromAddress());
                }

                // A port of 0 counts as not supplied; for example, a body with port 0 and a stored
                // port of 25 saves port 25.
                if (transport.getPort() == 0) {
                    transport.setPort(existTransport.getPort());
                }
            }
            notificationConfigurationManager.saveTransport(transport);
            return Response.ok().build();

        } catch (NotificationConfigurationException e) {
            log.error("Error saveTransport", e); //$NON-NLS-1$
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @POST
    @Path("/smtp/test")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response sendNotificationForConfig(SmtpTransportNotificationWrapper smtpTransportNotificationWrapper) {
        try {
            Transport transport = null;
            // Without an SMTP transport in the body the test uses the stored default; with one, it
            // sends through the submitted settings, and this method itself does not save them.
            if (smtpTransportNotificationWrapper.getSmtpTransport() == null) {
                transport = notificationConfigurationManager.getTransport(DEFAULT_TRANSPORT_ID);
            } else {
                transport = smtpTransportNotificationWrapper.getSmtpTransport();
            }
            notificationConfigurationManager.send(smtpTransportNotificationWrapper.getNotification(), transport);
            return Response.ok().build();
        } catch (NotificationConfigurationException e) {
            log.error("Error sendNotificationForConfig", e); //$NON-NLS-1$
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

}
