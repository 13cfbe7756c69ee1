package com.pb.spectrum.platform.server.runtime.core.processflow.activities.job;

public class JobLocationVisitor {
}
