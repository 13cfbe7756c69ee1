/*
 * This server's reporting data schema as other servers ask for it (RemoteDataSchemaProcessor):
 * the tables of every schema the report runtime has registered, none when it has none.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl;

import com.pb.spectrum.platform.server.config.api.report.ReportDataSchemaProvider;
import com.pb.spectrum.platform.server.config.api.stage.DataSchema;

public class ReportDataSchemaProviderImpl implements ReportDataSchemaProvider {

    private ReportRuntimeManagerImpl reportRuntimeManager;

    public void setReportRuntimeManager(ReportRuntimeManagerImpl reportRuntimeManager) {
        this.reportRuntimeManager = reportRuntimeManager;
    }

    @Override
    public DataSchema getDataSchema() {
        return new DataSchema(reportRuntimeManager.getDatabase());
    }
}
