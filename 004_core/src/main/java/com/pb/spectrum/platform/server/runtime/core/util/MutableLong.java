package com.pb.spectrum.platform.server.runtime.core.util;

public class MutableLong {
}
