/*
 * An exception that always holds a ValidationResults and builds its message from it, so errors
 * added after construction still appear in getMessage.
 */
package com.pb.spectrum.platform.server.common.validation;

/**
 * Thrown when something is not valid; carries the errors found.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ValidationResults results;

    public ValidationException() {
        this(new ValidationResults());
    }

    public ValidationException(ValidationResults results) {
        // A null argument is replaced with empty results, so addError and getMessage never hit a
        // null.
        this.results = results != null ? results : new ValidationResults();
    }

    public void addError(String message) {
        results.addError(message);
    }

    public ValidationResults getResults() {
        return results;
    }

    @Override
    public String getMessage() {
        // The message is the error list's string form, for example [Stage [X]: msg]; with no
        // errors it is [].
        return results.toString();
    }
}
