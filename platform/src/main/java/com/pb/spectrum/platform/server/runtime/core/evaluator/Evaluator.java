package com.pb.spectrum.platform.server.runtime.core.evaluator;

import java.util.Map;

/** A parsed expression, evaluated against named values. */
public interface Evaluator {
    Object evaluate(Map context) throws Exception;

    /** Releases the evaluator; it is not used afterwards. */
    void close();
}
