package com.pb.spectrum.platform.server.common.validation;

/**
 * What a validation error is about.
 */
public enum ValidationErrorType {
    Dataflow,
    Stage,
    Report,
    Service,
    Exception
}
