package com.pb.spectrum.api.metadata.connection;

/** The platform's resource connections handed to deployed modules. */
public class ResourceConnectionProviderImpl implements ResourceConnectionProvider {
}
