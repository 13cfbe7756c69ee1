/*
 * Checked failure of the transaction log; clear throws it for a null key or day, or for an unknown
 * key.
 */
package com.pb.spectrum.platform.server.transaction.api.service;

public class ServiceTransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceTransactionException(String message) {
        super(message);
    }

    public ServiceTransactionException(Throwable cause) {
        super(cause);
    }
}
