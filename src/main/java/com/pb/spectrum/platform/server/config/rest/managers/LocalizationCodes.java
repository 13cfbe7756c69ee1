package com.pb.spectrum.platform.server.config.rest.managers;

/**
 * List of all localization codes that may be referenced in localization error messages.
 */
public interface LocalizationCodes {

	public static final String ERROR_UNEXPECTED_ERROR = "pb.auth.unexpectedError";
	public static final String ERROR_DATE_PARSE = "pb.server.error.dateParse";

}
