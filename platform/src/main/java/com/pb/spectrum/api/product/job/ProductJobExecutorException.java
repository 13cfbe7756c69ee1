/*
 * Checked exception that every ProductJobExecutor method declares; the four constructors mirror
 * Exception's, so a cause travels with or without a message.
 */
package com.pb.spectrum.api.product.job;

public class ProductJobExecutorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProductJobExecutorException() {
        super();
    }

    public ProductJobExecutorException(String message) {
        super(message);
    }

    public ProductJobExecutorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProductJobExecutorException(Throwable cause) {
        super(cause);
    }
}
