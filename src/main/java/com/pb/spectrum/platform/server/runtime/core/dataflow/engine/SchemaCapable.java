/*
 * A port that carries the schema of the rows it writes.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.metadata.Schema;

public interface SchemaCapable {

    Schema getSchema();

    void setSchema(Schema schema);
}
