package com.g1.dcg.stage.type;

/** Raised when a value cannot be converted or no converter exists for two types. */
public class TypeConverterException extends Exception {
	private static final long serialVersionUID = 1L;

	public TypeConverterException(String message) {
		super(message);
	}

	public TypeConverterException(Throwable cause) {
		super(cause);
	}

	public TypeConverterException(String message, Throwable cause) {
		super(message, cause);
	}
}
