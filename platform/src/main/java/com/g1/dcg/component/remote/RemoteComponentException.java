package com.g1.dcg.component.remote;

/** Raised when a remote component cannot be started, reached or closed. */
public class RemoteComponentException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemoteComponentException(String message) {
		super(message);
	}

	public RemoteComponentException(Throwable cause) {
		super(cause);
	}

	public RemoteComponentException(String message, Throwable cause) {
		super(message, cause);
	}
}
