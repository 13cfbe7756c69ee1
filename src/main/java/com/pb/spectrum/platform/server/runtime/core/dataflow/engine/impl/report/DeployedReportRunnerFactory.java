/*
 * Creates a DeployedReportRunner for a definition whose template is already deployed. It looks the
 * template up by name through the ReportRuntimeManager and hands the template's table names to the
 * runner, so the manager must be set before createReportRunner is called.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.report;

import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunnerFactory;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplate;

public class DeployedReportRunnerFactory implements ReportRunnerFactory {
   private ReportRuntimeManager reportRuntimeManager;

   public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
      this.reportRuntimeManager = reportRuntimeManager;
   }
   
   @Override
   public ReportRunner createReportRunner(DataflowReportDefinition dataflowReportDefinition, Dataflow dataflow, EventDispatcher eventDispatcher) {
      ReportTemplate reportTemplate = reportRuntimeManager.getReportTemplate(dataflowReportDefinition.getReportTemplateName());      
      // A missing template means the report is not deployed; creation fails with an unchecked
      // exception instead of returning null.
      if (reportTemplate == null) {
         throw new RuntimeException("Report [" + dataflowReportDefinition.getReportTemplateName() + "] is not deployed.");
      }      
      // The same manager instance is passed on, and the runner obtains its reporting data source
      // from it.
      return new DeployedReportRunner(dataflowReportDefinition, dataflow, reportTemplate.getTablenames(), eventDispatcher, reportRuntimeManager);
   }   
}
