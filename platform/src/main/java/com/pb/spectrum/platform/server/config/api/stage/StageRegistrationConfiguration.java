package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

/**
 * How a registered stage is run: the server it runs on (remote or local) and the class loader of
 * its classes.
 */
public interface StageRegistrationConfiguration {

    boolean isRemote();

    ServerDefinition getServer();

    void setServer(ServerDefinition server);

    ClassLoader getClassLoader();
}
