package com.pb.spectrum.api.event;

public interface ProductEventManager {
}
