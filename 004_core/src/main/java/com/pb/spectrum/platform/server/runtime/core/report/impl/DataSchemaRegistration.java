package com.pb.spectrum.platform.server.runtime.core.report.impl;

public class DataSchemaRegistration {
}
