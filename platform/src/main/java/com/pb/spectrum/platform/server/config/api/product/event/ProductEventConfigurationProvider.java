package com.pb.spectrum.platform.server.config.api.product.event;

public interface ProductEventConfigurationProvider {
}
