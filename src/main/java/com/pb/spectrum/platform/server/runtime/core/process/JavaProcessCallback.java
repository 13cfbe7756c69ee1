package com.pb.spectrum.platform.server.runtime.core.process;

/** Told when a child Java process ends. */
public interface JavaProcessCallback {
    void onProcessDestroy(JavaProcess javaProcess) throws JavaProcessException;
}
