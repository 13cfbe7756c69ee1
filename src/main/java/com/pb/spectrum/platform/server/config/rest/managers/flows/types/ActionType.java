/*
 * Enumerates three action values: pause, resume and cancel.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.types;

public enum ActionType {
	pause,
	resume,
	cancel
}
