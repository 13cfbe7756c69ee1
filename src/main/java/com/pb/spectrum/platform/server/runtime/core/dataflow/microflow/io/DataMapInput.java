/*
 * A source of rows read one at a time; read returns null once the rows are used up.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

import com.g1.dcg.stage.DataMap;

public interface DataMapInput {

    DataMap read();

    void close();
}
