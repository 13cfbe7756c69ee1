package com.pb.spectrum.platform.server.runtime.core.sort;

public interface DataMapSerializer {
}
