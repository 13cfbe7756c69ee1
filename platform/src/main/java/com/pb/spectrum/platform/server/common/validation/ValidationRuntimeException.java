package com.pb.spectrum.platform.server.common.validation;

/**
 * Unchecked form of ValidationException, for rules that must stop a validation at once.
 */
public class ValidationRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ValidationResults results;

    public ValidationRuntimeException(ValidationResults results) {
        this.results = results != null ? results : new ValidationResults();
    }

    public ValidationResults getResults() {
        return results;
    }

    @Override
    public String getMessage() {
        return results.toString();
    }
}
