package com.pb.spectrum.platform.server.runtime.core.gateway.impl.socket;

public class SocketListenerEngine {
}
