package com.pb.spectrum.platform.server.config.api.versioning;

public class Version {
}
