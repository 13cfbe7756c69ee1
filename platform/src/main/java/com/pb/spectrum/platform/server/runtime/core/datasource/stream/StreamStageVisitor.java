package com.pb.spectrum.platform.server.runtime.core.datasource.stream;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

/** A post-build visitor of the stages that read or write streams (sources and sinks). */
public interface StreamStageVisitor extends StageContextVisitor {
}
