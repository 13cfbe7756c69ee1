/*
 * Defines a sink that accepts DataMap records one at a time and is then closed.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

import com.g1.dcg.stage.DataMap;

public interface DataMapOutput {
    void write(DataMap dataMap);

    void close();
}
