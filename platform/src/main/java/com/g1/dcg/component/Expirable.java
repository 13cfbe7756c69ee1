package com.g1.dcg.component;

/** A component whose use or data expires. */
public interface Expirable {

	/** How close something is to its expiry. */
	enum STATUS {
		OKAY, WARNING, EXPIRED
	}

	ExpirationInfo getExpirationInfo();
}
