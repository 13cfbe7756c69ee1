package com.pb.spectrum.platform.server.config.api.gateway.socket;

/**
 * The socket gateway settings, kept in memory; the gateway reads them once when it starts.
 */
public class SocketGatewayConfigurationProviderImpl implements SocketGatewayConfigurationProvider {

    private int maximumPoolSize;
    private int backlog = 50;

    @Override
    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public void setMaximumPoolSize(int maximumPoolSize) {
        this.maximumPoolSize = maximumPoolSize;
    }

    @Override
    public int getBacklog() {
        return backlog;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }
}
