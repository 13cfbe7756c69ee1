/*
 * The reporting service a stage sees on the server: storing report rows, the old registration
 * calls, and switching reporting off for runs that must not write report tables.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report;

import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.ReportRegistration;

public interface ServerReportInterface extends Report, ReportRegistration {

    /**
     * From now on no table is active and stored rows are dropped.
     */
    void disableReports();
}
