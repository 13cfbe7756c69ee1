package com.pb.spectrum.platform.server.common.logging;

public class Slf4JLoggerStack {
}
