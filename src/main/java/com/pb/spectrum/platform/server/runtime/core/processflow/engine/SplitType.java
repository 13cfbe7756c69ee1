package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

/** Which eligible outgoing transitions an activity takes: all of them (AND) or the first (XOR). */
public enum SplitType {
    AND, XOR
}
