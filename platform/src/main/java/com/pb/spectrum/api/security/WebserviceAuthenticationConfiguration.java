package com.pb.spectrum.api.security;

/** A module bean that gives the platform the authentication settings of its web services. */
public interface WebserviceAuthenticationConfiguration {
}
