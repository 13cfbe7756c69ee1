package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

/** How an activity with several incoming transitions starts: after all of them (AND) or the first (XOR). */
public enum JoinType {
    AND, XOR
}
