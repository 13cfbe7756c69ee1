package com.pb.spectrum.api.persistence.graph;

/**
 * Which edges of a vertex: those coming in, going out, or both.
 */
public enum Direction {
    INCOMING,
    OUTGOING,
    BOTH
}
