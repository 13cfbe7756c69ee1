/*
 * Accumulates settings error messages; an instance counts as success while its list is empty, and
 * merging appends another instance's errors in order.
 */
package com.g1.dcg.stage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Errors found while checking a stage's settings; no error means success.
 */
public class ValidationResults implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> errors = new ArrayList<String>();

    public void addError(String error) {
        errors.add(error);
    }

    /**
     * Builds a new array on each call, so changing the array does not touch the stored errors.
     */
    public String[] getErrors() {
        return errors.toArray(new String[errors.size()]);
    }

    public void setErrors(String[] newErrors) {
        // Replaces the errors instead of appending to them; null clears every error.
        errors.clear();
        if (newErrors != null) {
            errors.addAll(Arrays.asList(newErrors));
        }
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public void mergeResults(ValidationResults other) {
        if (other != null) {
            errors.addAll(other.errors);
        }
    }

    @Override
    public String toString() {
        return errors.toString();
    }
}
