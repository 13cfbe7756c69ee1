package com.pb.spectrum.platform.server.config.api.platform;

public class VersionGroup {
}
