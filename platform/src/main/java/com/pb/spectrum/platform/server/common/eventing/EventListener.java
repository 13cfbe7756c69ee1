package com.pb.spectrum.platform.server.common.eventing;

public interface EventListener {
}
