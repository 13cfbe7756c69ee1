/*
 * Chooses which concrete report runner factory handles a report definition. It resolves the
 * definition's template name to a ReportTemplate through the ReportRuntimeManager, then uses the
 * template's ReportType as the key into a configured map of factories and delegates creation to
 * the match. Both setters must be called before createReportRunner, because neither field has a
 * default.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.report;

import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportType;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunnerFactory;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplate;

import java.util.Map;

public class CompositeReportRunnerFactory implements ReportRunnerFactory {

   private ReportRuntimeManager reportRuntimeManager;

   /**
    * One factory per ReportType; a type with no entry yields null from get, which
    * createReportRunner turns into an exception.
    */
   private Map<ReportType, ReportRunnerFactory> reportRunnerFactories;

   public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
      this.reportRuntimeManager = reportRuntimeManager;
   }

   public void setReportRunnerFactories(Map<ReportType, ReportRunnerFactory> reportRunnerFactories) {
      this.reportRunnerFactories = reportRunnerFactories;
   }

   @Override
   public ReportRunner createReportRunner(DataflowReportDefinition reportDef, Dataflow dataflow,
         EventDispatcher eventDispatcher) {
      ReportTemplate reportTemplate = reportRuntimeManager.getReportTemplate(reportDef.getReportTemplateName());
      // A template name the runtime manager does not know stops creation here, before any type
      // lookup.
      if (reportTemplate == null) {
         throw new IllegalArgumentException("Unable to find report template: " + reportDef.getReportTemplateName());
      }
      // The template, not the definition, decides the type, so renaming a definition's template
      // can switch which factory is used.
      ReportRunnerFactory reportRunnerFactory = reportRunnerFactories.get(reportTemplate.getType());
      if (reportRunnerFactory != null) {
         return reportRunnerFactory.createReportRunner(reportDef, dataflow, eventDispatcher);
      }
      // Reached only when no factory is registered for the template's type; nothing is created in
      // that case.
      throw new IllegalArgumentException("Unable to find ReportRunnerFactory for report type: "
            + reportTemplate.getType());
   }

}
