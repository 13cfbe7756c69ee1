package com.pb.spectrum.platform.server.config.api.flow;

/**
 * The kinds of flow that are versioned and exposed.
 */
public enum EntityType {
    Dataflow,
    ProcessFlow
}
