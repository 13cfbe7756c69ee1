package com.pb.spectrum.platform.server.runtime.api.convert;

import com.g1.dcg.stage.type.TypeConverterFactory;

/**
 * Adds and removes the type converter factories deployed archives bring.
 */
public interface ConversionRuntimePublisher {

    void register(TypeConverterFactory typeConverterFactory);

    void unregister(TypeConverterFactory typeConverterFactory);
}
