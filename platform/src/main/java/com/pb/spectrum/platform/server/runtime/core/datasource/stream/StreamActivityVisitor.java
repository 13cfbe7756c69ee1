package com.pb.spectrum.platform.server.runtime.core.datasource.stream;

import com.pb.spectrum.platform.server.runtime.core.processflow.engine.Activity;

/** Visits every activity of a process flow before it is set up. */
public interface StreamActivityVisitor {
    void visit(Activity activity) throws Exception;
}
