package com.pb.spectrum.platform.server.runtime.core.service.impl;

public class ServiceStatistics {
}
