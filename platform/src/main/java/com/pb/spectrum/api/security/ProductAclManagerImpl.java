package com.pb.spectrum.api.security;

/** The platform's product ACL administration handed to deployed modules. */
public class ProductAclManagerImpl implements ProductAclManager {
}
