package com.pb.spectrum.platform.server.runtime.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;

/**
 * Tries resource connections: opens one through its type's factory and closes it again.
 */
public interface ResourceConnectionRuntimeProvider {

    void testConnection(ResourceConnectionDefinition definition) throws SpectrumException;

    /** Tries the stored connection of that type and name. */
    void testConnection(ResourceConnectionType type, String connectionName) throws SpectrumException;
}
