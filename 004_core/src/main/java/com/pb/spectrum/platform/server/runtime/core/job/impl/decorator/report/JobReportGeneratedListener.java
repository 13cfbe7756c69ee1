package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report;

public class JobReportGeneratedListener {
}
