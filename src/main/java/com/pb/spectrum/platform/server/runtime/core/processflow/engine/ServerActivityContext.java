package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.g1.dcg.activity.ActivityContext;

/** An activity context the server can register objects on. */
public interface ServerActivityContext extends ActivityContext {
    void registerInterface(Class<?> type, Object implementation);
}
