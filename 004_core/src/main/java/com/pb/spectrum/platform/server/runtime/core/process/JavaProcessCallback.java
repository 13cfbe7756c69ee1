package com.pb.spectrum.platform.server.runtime.core.process;

public interface JavaProcessCallback {
}
