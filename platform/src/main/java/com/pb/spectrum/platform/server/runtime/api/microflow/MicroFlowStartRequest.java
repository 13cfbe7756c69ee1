package com.pb.spectrum.platform.server.runtime.api.microflow;

public class MicroFlowStartRequest {
}
