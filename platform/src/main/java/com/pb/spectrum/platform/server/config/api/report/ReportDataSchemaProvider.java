package com.pb.spectrum.platform.server.config.api.report;

import com.pb.spectrum.platform.server.config.api.stage.DataSchema;

/** A (remote) server's reporting data schema. */
public interface ReportDataSchemaProvider {
    DataSchema getDataSchema();
}
