/*
 * Pairs a template specification with the identifier of the agent runtime that deployed it, as one
 * serializable value whose two parts are fixed at construction and only read back afterwards.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;

/**
 * A dataflow template to register or remove, with the server that deployed it.
 */
public class DataflowTemplateConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataflowTemplateSpecification specification;
    private final AgentRuntimeIdentifier agentRuntimeIdentifier;

    /**
     * Neither argument is checked, so either getter may return null.
     */
    public DataflowTemplateConfiguration(DataflowTemplateSpecification specification,
            AgentRuntimeIdentifier agentRuntimeIdentifier) {
        this.specification = specification;
        this.agentRuntimeIdentifier = agentRuntimeIdentifier;
    }

    public DataflowTemplateSpecification getSpecification() {
        return specification;
    }

    public AgentRuntimeIdentifier getAgentRuntimeIdentifier() {
        return agentRuntimeIdentifier;
    }
}
