/*
 * Holds a mail message's subject, body and recipient list, and is serializable with a fixed
 * version id. destinations starts empty, and getDestinations returns the stored list, so adding to
 * it adds a recipient. setDestinations replaces the list without copying it.
 */
package com.pb.spectrum.platform.server.config.api.notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A mail message to send. */
public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    private String subject;
    private String message;
    private List<String> destinations = new ArrayList<String>();

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<String> destinations) {
        this.destinations = destinations;
    }
}
