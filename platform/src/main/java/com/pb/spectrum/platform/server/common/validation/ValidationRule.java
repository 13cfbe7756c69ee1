package com.pb.spectrum.platform.server.common.validation;

public interface ValidationRule {
}
