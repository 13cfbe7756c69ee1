/*
 * Names one batch of a distributed stage: the flow (job), the stage and the request.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.CorrelationIdFactory;

import java.io.Serializable;
import java.util.Objects;

public class MicroFlowIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String flowId;
    private final String stageId;
    private final String requestId;

    public MicroFlowIdentifier(String flowId, String stageId, String requestId) {
        this.flowId = flowId;
        this.stageId = stageId;
        this.requestId = requestId;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getStageId() {
        return stageId;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The correlation id of the distributed stage execution this batch belongs to.
     */
    public String getCorrelationId() {
        // The correlation id is built only from flowId and stageId, so every request of one stage
        // in one flow shares it, whatever the requestId. For example, two batches "f1/s2/r1" and
        // "f1/s2/r2" get the same correlation id.
        return CorrelationIdFactory.create(flowId, stageId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MicroFlowIdentifier)) return false;
        MicroFlowIdentifier that = (MicroFlowIdentifier) o;
        // All three fields take part, and nulls are compared without failing. So two identifiers
        // that share a correlation id but differ in requestId are not equal.
        return Objects.equals(flowId, that.flowId) && Objects.equals(stageId, that.stageId) && Objects.equals(requestId, that.requestId);
    }

    @Override
    public int hashCode() {
        // Matches equals: each null field adds 0, and the fields are combined with the multiplier
        // 31. For example, an identifier whose fields are all null hashes to 0.
        int result = flowId != null ? flowId.hashCode() : 0;
        result = 31 * result + (stageId != null ? stageId.hashCode() : 0);
        return 31 * result + (requestId != null ? requestId.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Null fields print as "null", e.g. "f1/s2/null".
        return flowId + "/" + stageId + "/" + requestId;
    }
}
