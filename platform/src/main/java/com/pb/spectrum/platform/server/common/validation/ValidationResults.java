package com.pb.spectrum.platform.server.common.validation;

public class ValidationResults {
}
