package com.g1.dcg.server.deploy;

/** Raised when a deployment cannot be installed or uninstalled. */
public class DeploymentException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeploymentException(String message) {
		super(message);
	}

	public DeploymentException(Throwable cause) {
		super(cause);
	}

	public DeploymentException(String message, Throwable cause) {
		super(message, cause);
	}
}
