package com.pb.spectrum.platform.server.runtime.api.convert;

import com.g1.dcg.stage.type.TypeConverterFactory;

/**
 * The server's type conversion: a TypeConverterFactory over every registered factory.
 */
public interface ConversionRuntimeProvider extends TypeConverterFactory {
}
