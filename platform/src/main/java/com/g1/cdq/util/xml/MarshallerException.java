package com.g1.cdq.util.xml;

/** Raised when an object cannot be written to or read from XML. */
public class MarshallerException extends Exception {
	private static final long serialVersionUID = 1L;

	public MarshallerException(String message) {
		super(message);
	}

	public MarshallerException(Throwable cause) {
		super(cause);
	}

	public MarshallerException(String message, Throwable cause) {
		super(message, cause);
	}
}
