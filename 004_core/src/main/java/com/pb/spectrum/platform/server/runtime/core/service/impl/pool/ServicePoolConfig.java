package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

public class ServicePoolConfig {
}
