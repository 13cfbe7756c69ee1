package com.pb.spectrum.platform.server.config.api.license;

/**
 * A limit in days from the start date.
 */
public class ExpirationRestriction extends Restriction {
}
