package com.pb.spectrum.platform.server.runtime.api.dataflow.statistics;

public class DataflowStatistics {
}
