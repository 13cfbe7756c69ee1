package com.pb.spectrum.platform.server.config.rest.managers.flows.types;

public enum HasOperator {
	/**
	 * Include records where the associated value exists on the data flow.
	 */
	Has,
	
	/**
	 * Include records where the associated value does not exist on the data flow.
	 */
	DoesNotHave
}
