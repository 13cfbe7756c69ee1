package com.pb.spectrum.platform.server.config.rest.managers.flows.types;

public enum EqualsOperator {
	/**
	 * Check for exact equality
	 */
	equals,
	
	/**
	 * Greater than
	 */
	greaterThan,
	
	/**
	 * Greater than or equal to
	 */
	greaterThanEquals,
	
	/**
	 * Less than
	 */
	lessThan,
	
	/**
	 * Less than or equal to
	 */
	lessThanEquals,
	
	/**
	 * inclusive range
	 */
	between
}
