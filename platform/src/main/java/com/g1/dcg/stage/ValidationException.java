package com.g1.dcg.stage;

/**
 * Thrown when a stage's settings are not valid; carries the errors.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ValidationResults results;

    public ValidationException(ValidationResults results) {
        super(String.valueOf(results));
        this.results = results;
    }

    public ValidationResults getResults() {
        return results;
    }
}
