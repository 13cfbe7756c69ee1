package com.pb.spectrum.api.metadata.connection;

/** Creates connections of a resource connection type; a module names its class in rcm.xml. */
public interface ResourceConnectionFactory {
}
