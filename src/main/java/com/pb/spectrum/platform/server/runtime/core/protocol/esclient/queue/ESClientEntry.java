/*
 * Holds the cluster cache record for one stream id: the agent runtime that registered it and a
 * count of outstanding local stream ends. The count starts at two and each close() call lowers it,
 * so the entry reports that it can be dropped once both ends have closed.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;

import java.io.Serializable;

@NodeEntity(name="ESClientEntry")
public class ESClientEntry implements Serializable
{
    @Id
    private String id;
    @Property
    private AgentRuntimeIdentifier agentIdentifier;
    @Property
    private int references = 2;

    public ESClientEntry()
    {
    }

    public ESClientEntry(String id, AgentRuntimeIdentifier agentIdentifier)
    {
        this.setId(id);
        this.setAgentIdentifier(agentIdentifier);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public AgentRuntimeIdentifier getAgentIdentifier()
    {
        return agentIdentifier;
    }

    public void setAgentIdentifier(AgentRuntimeIdentifier agentIdentifier)
    {
        this.agentIdentifier = agentIdentifier;
    }

    /**
     * Pre-decrements, so from the initial 2 the first call returns false with 1 left and the
     * second returns true; any further call goes negative and returns false.
     */
    public boolean close()
    {
        return --references == 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("ESClientEntry [id=").append(id).append(", agentIdentifier=").append(agentIdentifier)
                .append(", references=").append(references).append("]");
        return sb.toString();
    }
}
