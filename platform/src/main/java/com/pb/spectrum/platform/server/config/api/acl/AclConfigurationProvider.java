package com.pb.spectrum.platform.server.config.api.acl;

public interface AclConfigurationProvider {
}
