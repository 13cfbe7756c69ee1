package com.pb.spectrum.platform.server.common.file;

public interface TempFileSource {
}
