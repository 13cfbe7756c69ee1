package com.pb.spectrum.api.metadata;

/** The platform's metadata persisters handed to deployed modules. */
public class MetadataPersisterProviderImpl implements MetadataPersisterProvider {
}
