package com.pb.spectrum.platform.server.common.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The errors found by a validation, each as a message naming what it is about (for example
 * "Stage [Read File]: ..."). No error means success.
 */
public class ValidationResults implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> errors = new ArrayList<String>();

    public ValidationResults() {
    }

    /** Results holding one error. */
    public ValidationResults(ValidationErrorType type, String label, String message) {
        addError(type, label, message);
    }

    public void addError(String message) {
        errors.add(message);
    }

    public void addError(ValidationErrorType type, String label, String message) {
        errors.add(format(type, label, null, message));
    }

    public void mergeResults(ValidationResults other) {
        if (other != null) {
            errors.addAll(other.errors);
        }
    }

    /** Adds each message as an error of the given type about label, within dataflowLabel. */
    public void mergeResults(ValidationErrorType type, String label, String dataflowLabel, List<String> messages) {
        if (messages != null) {
            for (String message : messages) {
                errors.add(format(type, label, dataflowLabel, message));
            }
        }
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }

    private static String format(ValidationErrorType type, String label, String dataflowLabel, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        if (label != null && label.length() > 0) {
            sb.append(" [").append(label).append(']');
        }
        if (dataflowLabel != null && dataflowLabel.length() > 0) {
            sb.append(" in dataflow [").append(dataflowLabel).append(']');
        }
        return sb.append(": ").append(message).toString();
    }

    @Override
    public String toString() {
        return errors.toString();
    }
}
