package com.pb.spectrum.platform.server.runtime.api.convert;

public interface ConversionRuntimeProvider {
}
