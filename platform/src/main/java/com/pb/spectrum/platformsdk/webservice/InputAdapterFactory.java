package com.pb.spectrum.platformsdk.webservice;

/**
 * A product's factory of adapters that turn a REST request into service input. Beans of this
 * type carry {@link com.pb.spectrum.platformsdk.webservice.annotations.WebServiceInputAdapterFactory}.
 */
public interface InputAdapterFactory {
}
