/*
 * Serializable holder of a single URL string that identifies a stream location.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A stream location given by its URL. */
@XmlAccessorType(XmlAccessType.FIELD)
public class StreamDataSourceLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the URL itself, so a location without one prints as null.
     */
    @Override
    public String toString() {
        return url;
    }
}
