package com.g1.dcg.component.remote;

/** Raised to the caller of a remote component when the component failed. */
public class ComponentFailureException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ComponentFailureException(String message) {
		super(message);
	}

	public ComponentFailureException(Throwable cause) {
		super(cause);
	}
}
