package com.pb.spectrum.platform.server.common.data;

public class DefaultDataMap {
}
