/*
 * Checked exception for resource bundle transaction failures. Its four constructors mirror
 * Exception's, so it can keep a message, a cause, both or neither.
 */
package com.pb.spectrum.platform.server.transaction.api.bundle;

public class ResourceBundleTransactionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResourceBundleTransactionException() {
        super();
    }

    public ResourceBundleTransactionException(String message) {
        super(message);
    }

    public ResourceBundleTransactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceBundleTransactionException(Throwable cause) {
        super(cause);
    }
}
