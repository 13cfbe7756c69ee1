/*
 * Carries what a Jasper report needs to read rows from a reportable stage: the stage settings, the
 * Reportable, and a list of field transformer definitions. The settings and the Reportable must
 * both be set before readData is called, which hands the settings to the Reportable and returns
 * its rows as a DataMap iterator.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl.jasper;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.ReportException;
import com.g1.dcg.stage.Reportable;
import com.g1.dcg.stage.Settings;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGenerationProperties;

import java.util.Iterator;
import java.util.List;

public class ReportableStageReportGenerationProperties extends ReportGenerationProperties {

	private Settings settings;
	private Reportable reportable;
	private List<FieldTransformerDefinition> fieldTransformerDefinitions;

    public void setSettings(Settings settings) {
		this.settings = settings;
	}

	public void setReportable(Reportable reportable) {
		this.reportable = reportable;
	}

    /**
     * Delegates straight to the Reportable with the stored settings, so both setters must have run
     * first or this dereferences null.
     */
    public Iterator<DataMap> readData() throws ReportException {
    	return reportable.readData(settings);
    }

    public List<FieldTransformerDefinition> getFieldTransformerDefinitions() {
        return fieldTransformerDefinitions;
    }

    public void setFieldTransformerDefinitions(List<FieldTransformerDefinition> fieldTransformerDefinitions) {
        this.fieldTransformerDefinitions = fieldTransformerDefinitions;
    }

}
