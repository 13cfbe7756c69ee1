package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import java.util.Map;

/** The condition of a conditional transition, tested against the finished activity's values. */
public interface Condition {
    boolean evaluate(Map<String, Object> context) throws Exception;
}
