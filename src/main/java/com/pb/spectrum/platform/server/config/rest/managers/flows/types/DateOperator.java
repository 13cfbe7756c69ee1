/*
 * Enumerates four date operator values: on, onOrAfter, onOrBefore and between.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.types;

public enum DateOperator {
	on,
	onOrAfter,
	onOrBefore,
	between
}
