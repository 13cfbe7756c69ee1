package com.pb.spectrum.platform.server.runtime.core.report;

public class DataSetSpecification {
}
