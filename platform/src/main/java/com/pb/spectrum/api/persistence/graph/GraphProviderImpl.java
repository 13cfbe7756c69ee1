package com.pb.spectrum.api.persistence.graph;

/** The graph store handed to deployed modules. */
public class GraphProviderImpl implements GraphProvider {
}
