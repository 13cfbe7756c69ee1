/*
 * Checked exception declared by ResourceBundleFactory.create, with the usual message-only,
 * message-with-cause and cause-only constructors.
 */
package com.g1.dcg.stage;

public class ResourceBundlesNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceBundlesNotSupportedException(String message) {
        super(message);
    }

    public ResourceBundlesNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceBundlesNotSupportedException(Throwable cause) {
        super(cause);
    }
}
