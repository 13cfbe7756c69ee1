package com.pb.spectrum.api.persistence.graph;

/**
 * The metadata graph store, as deployed archives are given it (bean "Platform.GraphProvider").
 */
public interface GraphProvider {
}
