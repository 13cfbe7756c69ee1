package com.pb.spectrum.platform.server.common.streaming;

public interface StreamingServiceFactory {
}
