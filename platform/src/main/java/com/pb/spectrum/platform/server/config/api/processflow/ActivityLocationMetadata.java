package com.pb.spectrum.platform.server.config.api.processflow;

public class ActivityLocationMetadata {
}
