package com.g1.dcg.stage.type;

/** Raised by a converter whose failure action is FailRecord: only the record fails. */
public class FailDataMapException extends TypeConverterException {
	private static final long serialVersionUID = 1L;

	public FailDataMapException(String message) {
		super(message);
	}

	public FailDataMapException(String message, Throwable cause) {
		super(message, cause);
	}
}
