package com.pb.spectrum.platform.server.runtime.core.report;

import com.pb.spectrum.platform.server.common.eventing.SynchEvent;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;

/** Announces a report a stage of a running dataflow has generated. */
public class ReportGeneratedEvent extends SynchEvent {
    private final ReportRegistration registration;
    private final ReportConfiguration reportConfiguration;

    public ReportGeneratedEvent(ReportRegistration registration, ReportConfiguration reportConfiguration) {
        this.registration = registration;
        this.reportConfiguration = reportConfiguration;
    }

    public ReportRegistration getRegistration() {
        return registration;
    }

    /** The report settings of the dataflow that made the report. */
    public ReportConfiguration getReportConfiguration() {
        return reportConfiguration;
    }
}
