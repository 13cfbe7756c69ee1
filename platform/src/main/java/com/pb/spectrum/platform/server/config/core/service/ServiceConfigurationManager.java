package com.pb.spectrum.platform.server.config.core.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationProvider;

/**
 * The service configurations as the REST services change them; the same store the runtime reads
 * through ServiceConfigurationProvider.
 */
public interface ServiceConfigurationManager extends ServiceConfigurationProvider {
}
