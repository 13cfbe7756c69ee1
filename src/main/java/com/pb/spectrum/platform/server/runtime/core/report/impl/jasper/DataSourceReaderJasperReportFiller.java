/*
 * Fills a compiled Jasper report from rows that a ReportableStageReportGenerationProperties reads,
 * passing each row through a chain of field transformers built from that object's transformer
 * definitions. JasperEngine picks this filler when accepts returns true and then calls fillReport.
 * The row iterator and the transformer chain are wrapped in a JasperDataSource, which Jasper pulls
 * rows from during the fill. The factory must be set before fillReport runs, because
 * createTransformer uses it once for every definition.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl.jasper;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.ReportException;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerFactory;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGenerationProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

public class DataSourceReaderJasperReportFiller implements JasperReportFiller {

    /**
     * Set only through the setter; it stays null until then, so a fill with a non-empty definition
     * list would fail inside createTransformer.
     */
    private FieldTransformerFactory fieldTransformerFactory;

    /**
     * @param fieldTransformerFactory the fieldTransformerFactory to set
     */
    public void setFieldTransformerFactory(FieldTransformerFactory fieldTransformerFactory) {
        this.fieldTransformerFactory = fieldTransformerFactory;
    }

    @Override
    public boolean accepts(ReportGenerationProperties properties) {
        // Only this one properties type is accepted, which is what makes the cast in fillReport
        // hold when the engine calls it.
        return properties instanceof ReportableStageReportGenerationProperties;
    }

    @Override
    public JasperPrint fillReport(JasperReport report, Map<String, Object> jasperParams, ReportGenerationProperties readerReportGenerationProperties) throws ReportRuntimeException {
        try {
            // The cast relies on accepts having been checked first; a wrong type throws
            // ClassCastException, which the catch below does not wrap.
            ReportableStageReportGenerationProperties dsReportProps =
                    (ReportableStageReportGenerationProperties) readerReportGenerationProperties;
            Iterator<DataMap> dataMapIterator = dsReportProps.readData();

            ChannelFieldTransformer fieldTransformer = createTransformer(dsReportProps.getFieldTransformerDefinitions());

            JasperDataSource dataSource = new JasperDataSource(dataMapIterator, fieldTransformer);
            // Jasper drives the data source during this call, calling next and getFieldValue until
            // the iterator has no more rows.
            return JasperFillManager.fillReport(report, jasperParams, dataSource);
        } catch (JRException | ReportException e) {
            // Both a Jasper fill failure and a failure reading the stage data reach the caller as
            // ReportRuntimeException, with the original exception kept as the cause.
            throw new ReportRuntimeException(e);
        }
    }

    private ChannelFieldTransformer createTransformer(List<FieldTransformerDefinition> fieldTransformers) {
        // Transformers are added in list order, and each gets a new empty map. An empty definition
        // list still returns a chain, which JasperDataSource calls for every row.
        ChannelFieldTransformer channelFieldTransformer = new ChannelFieldTransformer(null);
        for (FieldTransformerDefinition transformerDefinition : fieldTransformers) {
            FieldTransformer transformer = fieldTransformerFactory.createFieldTransformer(transformerDefinition, new HashMap<String, java.io.Serializable>());
            channelFieldTransformer.addTransformer(transformer);
        }
        return channelFieldTransformer;
    }
}
