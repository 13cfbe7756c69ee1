package com.pb.spectrum.platform.server.common.file;

public class DefaultTempFileSource {
}
