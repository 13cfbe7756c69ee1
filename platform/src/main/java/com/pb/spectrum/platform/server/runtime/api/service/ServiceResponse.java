package com.pb.spectrum.platform.server.runtime.api.service;

public class ServiceResponse {
}
