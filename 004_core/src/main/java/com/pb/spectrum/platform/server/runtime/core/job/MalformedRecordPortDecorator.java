package com.pb.spectrum.platform.server.runtime.core.job;

public class MalformedRecordPortDecorator {
}
