package com.pb.spectrum.platform.server.config.api.stage;

public class Version {
}
