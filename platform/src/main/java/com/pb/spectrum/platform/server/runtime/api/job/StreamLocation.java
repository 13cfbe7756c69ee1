package com.pb.spectrum.platform.server.runtime.api.job;

import java.io.Serializable;

/** The URL a stage of a job reads or writes. */
public class StreamLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
