/*
 * A serializable value naming a server by agent id, host and port. equals and hashCode both work
 * from toString, so two identifiers are equal exactly when their agentRuntimeId@host:port texts
 * match, and a null id or host counts as the text "null". The setters change that text, so an
 * identifier must not be changed while it is a key in a hash map or set.
 */
package com.pb.spectrum.platform.server.common.cluster;

import java.io.Serializable;

/** Identifies a running server: its agent id and the host and port it answers on. */
public class AgentRuntimeIdentifier implements Serializable {
    private static final long serialVersionUID = 1L;

    private String agentRuntimeId;
    private String host;
    private int port;

    public AgentRuntimeIdentifier() {
    }

    public AgentRuntimeIdentifier(String agentRuntimeId, String host, int port) {
        this.agentRuntimeId = agentRuntimeId;
        this.host = host;
        this.port = port;
    }

    public String getAgentRuntimeId() {
        return agentRuntimeId;
    }

    public void setAgentRuntimeId(String agentRuntimeId) {
        this.agentRuntimeId = agentRuntimeId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AgentRuntimeIdentifier)) {
            return false;
        }
        AgentRuntimeIdentifier other = (AgentRuntimeIdentifier) o;
        // ("a1", "h", 8080) equals another ("a1", "h", 8080), and any instance equals itself, even
        // with null fields.
        return toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** agentRuntimeId@host:port, the form stored with jobs and process flows. */
    @Override
    public String toString() {
        return agentRuntimeId + "@" + host + ":" + port;
    }
}
