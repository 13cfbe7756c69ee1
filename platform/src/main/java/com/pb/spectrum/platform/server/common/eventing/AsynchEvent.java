package com.pb.spectrum.platform.server.common.eventing;

public class AsynchEvent {
}
