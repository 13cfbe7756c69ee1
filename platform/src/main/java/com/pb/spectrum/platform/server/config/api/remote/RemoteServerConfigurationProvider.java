package com.pb.spectrum.platform.server.config.api.remote;

public interface RemoteServerConfigurationProvider {
}
