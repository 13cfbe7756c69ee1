package com.pb.spectrum.platform.server.common.api.event;

public class ProductEvent {
}
