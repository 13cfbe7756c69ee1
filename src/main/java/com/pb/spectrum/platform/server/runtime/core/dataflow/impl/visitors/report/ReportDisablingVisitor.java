/*
 * Turns off report output for every stage it visits, with no condition on the stage. It looks up
 * the stage's Report interface and casts it, so the registered object must be a
 * ServerReportInterface.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.report;

import com.g1.dcg.stage.Report;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.ServerReportInterface;

/**
 * A visitor implementation that is capable of disabling the reports of a stage
 *
 */
public class ReportDisablingVisitor implements StageContextVisitor {

	@Override
	public void visit(ServerStageContext context) throws Exception {
		ServerReportInterface reportInterface = (ServerReportInterface) context.getInterface(Report.class);
		reportInterface.disableReports();
	}
}
