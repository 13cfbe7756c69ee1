package com.pb.spectrum.api.security;

import java.io.Serializable;

import org.springframework.security.access.AccessDeniedException;

/** Raised when a user lacks a permission on a product entity. */
public class ProductSecurityAccessDeniedException extends AccessDeniedException {
	private static final long serialVersionUID = 1L;

	public ProductSecurityAccessDeniedException(String username, Serializable id, String type, ProductSecurityPermission permission) {
		super("User " + username + " has no " + permission + " permission on " + type + " " + id);
	}
}
