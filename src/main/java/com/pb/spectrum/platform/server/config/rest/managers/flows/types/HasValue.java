/*
 * Enumerates two constants, reports and comments, and valueOf needs this exact lowercase spelling.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.types;

public enum HasValue {
	reports,
	comments
}
