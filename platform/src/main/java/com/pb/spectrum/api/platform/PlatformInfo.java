package com.pb.spectrum.api.platform;

public interface PlatformInfo {
}
