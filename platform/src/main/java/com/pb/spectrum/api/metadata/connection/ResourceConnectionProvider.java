package com.pb.spectrum.api.metadata.connection;

/** The platform's registered resource connections, handed to deployed modules. */
public interface ResourceConnectionProvider {
}
