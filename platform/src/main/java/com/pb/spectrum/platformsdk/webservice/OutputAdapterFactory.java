package com.pb.spectrum.platformsdk.webservice;

/**
 * A product's factory of adapters that turn service output into a REST response. Beans of this
 * type carry {@link com.pb.spectrum.platformsdk.webservice.annotations.WebServiceOutputAdapterFactory}.
 */
public interface OutputAdapterFactory {
}
