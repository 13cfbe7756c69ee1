/*
 * Plug-in contract used by DataflowExposureHandler: accepts filters which dataflow versions a
 * registrar handles, and only accepted versions reach register or unregister.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.exposure;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

public interface DataflowExposureRegistrar {
    boolean accepts(DataflowVersionDefinition dataflowVersionDefinition);

    void register(DataflowVersionDefinition dataflowVersionDefinition,boolean updated);

    void unregister(DataflowVersionDefinition dataflowVersionDefinition,boolean deleted);
}
