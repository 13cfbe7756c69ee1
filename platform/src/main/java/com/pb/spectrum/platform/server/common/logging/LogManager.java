package com.pb.spectrum.platform.server.common.logging;

public class LogManager {
}
