package com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest;

import com.pb.spectrum.platformsdk.webservice.InputAdapterFactory;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterFactory;

/**
 * Keeps the input and output adapter factories that REST service exposures use.
 */
public interface RESTAdapterRuntimeManager {

    void register(InputAdapterFactory factory);

    void register(OutputAdapterFactory factory);

    void unregister(InputAdapterFactory factory);

    void unregister(OutputAdapterFactory factory);
}
