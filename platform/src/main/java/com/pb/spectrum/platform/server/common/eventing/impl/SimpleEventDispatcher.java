package com.pb.spectrum.platform.server.common.eventing.impl;

public class SimpleEventDispatcher {
}
