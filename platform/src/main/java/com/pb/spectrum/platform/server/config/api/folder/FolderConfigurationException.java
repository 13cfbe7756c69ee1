/*
 * Checked exception with a message and, in the two-argument form, the underlying cause that
 * getCause later returns.
 */
package com.pb.spectrum.platform.server.config.api.folder;

public class FolderConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public FolderConfigurationException(String message) {
        super(message);
    }

    public FolderConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
