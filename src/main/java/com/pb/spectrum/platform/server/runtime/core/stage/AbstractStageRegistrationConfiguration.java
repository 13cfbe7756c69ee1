/*
 * Stores the optional server for a stage registration. The stage counts as remote only when a
 * server is set and that server reports itself remote.
 */
package com.pb.spectrum.platform.server.runtime.core.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistrationConfiguration;

public abstract class AbstractStageRegistrationConfiguration implements StageRegistrationConfiguration {

    /**
     * The server to use for executing this stage. Note that this value may be null.
     */
    private ServerDefinition server;

    @Override
    public boolean isRemote() {
        // A null server means the stage runs locally, so isRemote returns false instead of
        // throwing.
        return server != null && server.isRemote();
    }

    @Override
    public void setServer(ServerDefinition server) {
        this.server = server;
    }

    @Override
    public ServerDefinition getServer() {
        return server;
    }
}
