package com.pb.spectrum.platform.server.runtime.api.platform;

public interface PlatformRuntimeProvider {
}
