package com.pb.spectrum.api.persistence;

/** Raised when the store behind the entities cannot be reached. */
public class DatabaseConnectionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DatabaseConnectionException(String message) {
		super(message);
	}

	public DatabaseConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
