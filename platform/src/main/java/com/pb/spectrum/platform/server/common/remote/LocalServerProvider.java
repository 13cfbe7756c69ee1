package com.pb.spectrum.platform.server.common.remote;

/**
 * Gives the definition of this server.
 */
public interface LocalServerProvider {

    ServerDefinition getLocalServer();
}
