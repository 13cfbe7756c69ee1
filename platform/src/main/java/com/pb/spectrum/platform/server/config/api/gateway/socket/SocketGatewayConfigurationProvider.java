package com.pb.spectrum.platform.server.config.api.gateway.socket;

public interface SocketGatewayConfigurationProvider {
}
