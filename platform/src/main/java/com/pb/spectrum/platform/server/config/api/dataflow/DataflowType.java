package com.pb.spectrum.platform.server.config.api.dataflow;

public enum DataflowType {
}
