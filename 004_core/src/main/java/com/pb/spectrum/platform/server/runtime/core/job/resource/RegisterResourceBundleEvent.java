package com.pb.spectrum.platform.server.runtime.core.job.resource;

public class RegisterResourceBundleEvent {
}
