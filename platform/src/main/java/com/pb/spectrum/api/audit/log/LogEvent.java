package com.pb.spectrum.api.audit.log;

public class LogEvent {
}
