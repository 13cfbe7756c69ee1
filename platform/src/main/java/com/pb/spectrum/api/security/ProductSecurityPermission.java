package com.pb.spectrum.api.security;

/** The permissions a user may hold on a secured product entity. */
public enum ProductSecurityPermission {
	READ, CREATE, MODIFY, DELETE, EXECUTE
}
