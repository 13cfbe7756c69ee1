/*
 * Builds an ImportedReportRunner for every definition, with no lookup or validation. It passes on
 * the configured ReportRuntimeManager and DataSourceFactory, so both setters must be called before
 * use.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.report;

import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunnerFactory;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

public class ImportedReportRunnerFactory implements ReportRunnerFactory {
   private ReportRuntimeManager reportRuntimeManager;
   private DataSourceFactory dataSourceFactory;
   
   public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
      this.reportRuntimeManager = reportRuntimeManager;
   }
   
   public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
   }
   
   @Override
   public ReportRunner createReportRunner(DataflowReportDefinition reportDef, Dataflow dataflow, EventDispatcher eventDispatcher) {
      // Nothing is checked here; a missing template, bad inputs or a non-Reportable stage only
      // surface later, when the runner generates its report.
      return new ImportedReportRunner(reportDef, dataflow, eventDispatcher, reportRuntimeManager, dataSourceFactory);
   } 
}
