package com.pb.spectrum.platform.server.config.api.webservice.exposure;

/**
 * Creates the default exposures of a service.
 */
public final class ServiceExposureBuilder {

    private ServiceExposureBuilder() {
    }

    /** An enabled SOAP exposure with no operation name of its own (the service name is used). */
    public static ServiceExposure createDefaultSOAP() {
        return new SOAPServiceExposure();
    }

    /** An enabled REST exposure. */
    public static ServiceExposure createDefaultREST() {
        return new RESTServiceExposure();
    }
}
