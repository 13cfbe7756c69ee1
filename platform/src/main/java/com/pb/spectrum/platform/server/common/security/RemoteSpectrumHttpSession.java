package com.pb.spectrum.platform.server.common.security;

public class RemoteSpectrumHttpSession {
}
