package com.pb.spectrum.platform.server.runtime.api.job;

public class JobOptions {
}
