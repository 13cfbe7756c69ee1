/*
 * A ServiceExposure whose protocol is set to REST at construction and which is enabled by default.
 */
package com.pb.spectrum.platform.server.config.api.webservice.exposure;

/**
 * REST exposure of a service.
 */
public class RESTServiceExposure extends ServiceExposure {

    private static final long serialVersionUID = 1L;

    public RESTServiceExposure() {
        super(REST);
    }
}
