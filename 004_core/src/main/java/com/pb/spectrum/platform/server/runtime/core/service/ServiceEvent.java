package com.pb.spectrum.platform.server.runtime.core.service;

public class ServiceEvent {
}
