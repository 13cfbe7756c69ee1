/*
 * Carries the exceptions of every listener that failed. The message and cause come from the first
 * one. A null or empty list gives a null message and cause, with an empty list.
 */
package com.pb.spectrum.api.event;

import java.util.ArrayList;
import java.util.List;

/** Failure of one or more listeners while a product event was dispatched. */
public class ProductEventException extends Exception {
    private static final long serialVersionUID = 1L;

    private final List<Exception> exceptions;

    public ProductEventException(List<Exception> exceptions) {
        super(exceptions == null || exceptions.isEmpty() ? null : exceptions.get(0).getMessage(),
                exceptions == null || exceptions.isEmpty() ? null : exceptions.get(0));
        // The list is copied, so later changes to the caller's list do not reach it. getExceptions
        // returns this copy itself.
        this.exceptions = exceptions == null ? new ArrayList<Exception>() : new ArrayList<Exception>(exceptions);
    }

    public List<Exception> getExceptions() {
        return exceptions;
    }
}
