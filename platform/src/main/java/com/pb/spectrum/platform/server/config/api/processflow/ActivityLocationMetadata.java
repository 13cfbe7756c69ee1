package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

/** A named input or output an activity offers. */
public class ActivityLocationMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
