package com.pb.spectrum.platform.server.runtime.api.dataflow;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.DataflowInspection;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInfo;

/**
 * Runs dataflows for callers outside the runtime: data inspection of a definition and the
 * preview of a single stage.
 */
public interface DataflowRuntimeProvider {

    InspectionInfo inspectDataflow(DataflowInspection inspectionData) throws DataflowRuntimeException, ValidationException;

    List<Collection<DataMap>> previewStage(String stageName, String settings, Map<String, String> options,
            List<Iterable<DataMap>> inputData) throws DataflowRuntimeException;
}
