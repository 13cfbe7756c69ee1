/*
 * Enumerates eight flow status values, and their declaration order fixes each ordinal.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.types;

public enum FlowStatus {
	ready,
	running,
	paused,
	cancelled,
	failed,
	succeeded,
	reporting,
	completed
}
