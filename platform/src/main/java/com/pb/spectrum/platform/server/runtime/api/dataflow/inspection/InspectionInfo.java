package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

public class InspectionInfo {
}
