package com.pb.spectrum.platform.server.config.api.dataflow;

public class OptionTarget {
}
