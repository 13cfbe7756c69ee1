package com.pb.spectrum.platform.server.common.validation;

public enum ValidationErrorType {
}
