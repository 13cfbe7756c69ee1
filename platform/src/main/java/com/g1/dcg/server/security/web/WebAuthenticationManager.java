package com.g1.dcg.server.security.web;

import com.pb.spectrum.api.security.WebserviceAuthenticationConfiguration;

/** Keeps the authentication settings that deployed modules give their web services. */
public interface WebAuthenticationManager {
	void register(WebserviceAuthenticationConfiguration configuration);

	void unregister(WebserviceAuthenticationConfiguration configuration);
}
