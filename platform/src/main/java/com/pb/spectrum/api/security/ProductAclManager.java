package com.pb.spectrum.api.security;

/** The platform's ACL administration for product entity types, handed to deployed modules. */
public interface ProductAclManager {
}
