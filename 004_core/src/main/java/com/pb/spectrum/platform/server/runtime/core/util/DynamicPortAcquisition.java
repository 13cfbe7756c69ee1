package com.pb.spectrum.platform.server.runtime.core.util;

public final class DynamicPortAcquisition {
}
