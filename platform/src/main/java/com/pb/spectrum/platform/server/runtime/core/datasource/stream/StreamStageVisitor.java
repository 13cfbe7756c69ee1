package com.pb.spectrum.platform.server.runtime.core.datasource.stream;

public interface StreamStageVisitor {
}
