package com.pb.spectrum.platform.server.config.api.gateway.socket;

/** Socket gateway settings. */
public interface SocketGatewayConfigurationProvider {
    /** Most threads serving connections; 0 means no limit. */
    int getMaximumPoolSize();

    /** Queue length for connections waiting to be accepted. */
    int getBacklog();
}
