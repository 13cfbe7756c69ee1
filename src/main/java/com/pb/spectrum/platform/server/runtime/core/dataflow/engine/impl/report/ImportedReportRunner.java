/*
 * Generates an imported report from one of two data sources chosen by the definition. With an
 * embedded query, a JDBC data source is created from a named connection; otherwise the single
 * report input must point to a stage of the running dataflow whose Stage implements Reportable,
 * and that stage with its settings and field transformers feeds the report. Either way the label,
 * template name, merged parameters and output format are set, and the ReportRuntimeManager returns
 * the report bytes.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.report;

import com.g1.dcg.stage.DataSourceFactory;
import com.g1.dcg.stage.Reportable;
import com.g1.dcg.stage.Stage;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGenerationProperties;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.impl.jasper.JdbcDataSourceReportGenerationProperties;
import com.pb.spectrum.platform.server.runtime.core.report.impl.jasper.ReportableStageReportGenerationProperties;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SecuredRunnable
public class ImportedReportRunner extends ReportRunner {

   static private final Log log = LogFactory.getLog(ImportedReportRunner.class);

   /**
    * Used only on the embedded-query path to build the JDBC data source from the definition's
    * connection name.
    */
   private DataSourceFactory dataSourceFactory;
   /**
    * Kept so the report input's stage id can be resolved to a live StageRunner at generation time.
    */
   private Dataflow dataflow;
   private DataflowReportDefinition dataflowReportDefinition;
   private ReportRuntimeManager reportRuntimeManager;

   public ImportedReportRunner(DataflowReportDefinition dataflowReportDefinition, Dataflow dataflow,
         EventDispatcher eventDispatcher, ReportRuntimeManager reportRuntimeManager, DataSourceFactory dataSourceFactory) {
      super(dataflowReportDefinition, dataflow, eventDispatcher);
      this.dataflow = dataflow;
      this.dataflowReportDefinition = dataflowReportDefinition;
      this.reportRuntimeManager = reportRuntimeManager;
      this.dataSourceFactory = dataSourceFactory;
   }

   @Override
   protected byte[] generateReport() throws ReportRuntimeException {

      if (log.isDebugEnabled()) {
         log.debug("generateReport(): start");
      }

      // Guards createReportGenerationProperties, which reads the definition unconditionally.
      if (dataflowReportDefinition == null) {
         throw new IllegalStateException("dataflowReportDefinition cannot be null");
      }

      ReportGenerationProperties generationProps = createReportGenerationProperties(dataflowReportDefinition);
      Map<String, Object> parameters = new HashMap<String, Object>();
      // Context values are added last, so on a key clash they replace the report parameter of the
      // same name.
      parameters.putAll(getParameters());
      parameters.putAll(getContextValues());
      generationProps.setParameters(parameters);
      generationProps.setOutputFormat(getOutputFormat());

      if (log.isDebugEnabled()) {
         log.debug("generateReport(): call reportRuntimeManager: " + generationProps);
      }

      return reportRuntimeManager.generateReport(generationProps);
   }

   /**
    * The embedded-query flag selects the branch; report inputs are validated only when that flag
    * is false.
    */
   private ReportGenerationProperties createReportGenerationProperties(DataflowReportDefinition dataflowReportDefinition) throws ReportRuntimeException {

      ReportGenerationProperties generationProps = null;
      Collection<DataflowReportInputDefinition> reportInputs = dataflowReportDefinition.getReportInputs();

      // Report inputs are ignored on this branch; only the connection name is used, with an empty
      // map as the extra properties for the data source.
      if (dataflowReportDefinition.isUseEmbeddedQuery()) {
         try {
            generationProps = new JdbcDataSourceReportGenerationProperties();
            String dataSourceConnectionName = dataflowReportDefinition.getDataSourceConnectionName();
            ((JdbcDataSourceReportGenerationProperties) generationProps).setDataSource(dataSourceFactory.createDataSource(
                  dataSourceConnectionName, Collections.emptyMap()));
         } catch (SQLException e) {
            // SQL failures while creating the data source are wrapped so callers see only
            // ReportRuntimeException.
            throw new ReportRuntimeException(e);
         }
      } else {
         // currently, only single inputs with a report stage directly driving the report are supported

         if (reportInputs == null || reportInputs.size() == 0) {
            throw new ReportRuntimeException("No report inputs defined for report");
         }
         if (reportInputs.size() > 1) {
            throw new ReportRuntimeException("Only a single report input is currently supported");
         }

         // Safe to take the first element because the size checks above allow exactly one.
         DataflowReportInputDefinition dataflowReportInputDefinition = reportInputs.iterator().next();

         DataflowStageDefinition dataflowStageDefinition = dataflowReportInputDefinition.getDataflowStageDefinition();
         if (dataflowStageDefinition == null) {
            throw new ReportRuntimeException("Unable to run report due to missing report input stage");
         }
         // The stage id from the definition is resolved against the running dataflow, so the
         // report reads from that stage instance.
         StageRunner stageRunner = dataflow.getStage(dataflowStageDefinition.getStageId());
         Stage stage = stageRunner.getStage();
         // Unlike the checks above, this failure is an IllegalArgumentException, which is
         // unchecked and not a ReportRuntimeException.
         if (stage instanceof Reportable == false) {
            throw new IllegalArgumentException("Stage used as source for report must implement Reportable: " + stageRunner.getStageName());
         }
         // The stage context settings and the input's field transformers go along with the
         // Reportable, so the runtime manager receives them with the stage.
         generationProps = new ReportableStageReportGenerationProperties();
         ((ReportableStageReportGenerationProperties) generationProps).setSettings(stageRunner.getContext().getSettings());
         ((ReportableStageReportGenerationProperties) generationProps).setReportable((Reportable) stage);
         ((ReportableStageReportGenerationProperties) generationProps).setFieldTransformerDefinitions(dataflowReportInputDefinition
               .getFieldTransformers());
      }

      // Applied after either branch, so both kinds of properties carry the same label and template
      // name.
      generationProps.setReportLabel(getLabel());
      generationProps.setReportTemplateName(getReportTemplateName());
      return generationProps;
   }
}
