/*
 * Holds a named link between two node keys for the graph sent to the web client. Two edges are
 * equal when name, source and target all match, with nulls equal to nulls, and hashCode uses the
 * same three fields, so duplicate links collapse in a set. Fields inherited from GoElement take no
 * part in equality.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs;

import java.util.Objects;

/**
 * A link of the graph the web client draws, from one node key to another.
 */
public class GoEdge extends GoElement {

    private String name;
    private String fromId;
    private String toId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GoEdge)) {
            return false;
        }
        GoEdge other = (GoEdge) o;
        return Objects.equals(name, other.name) && Objects.equals(fromId, other.fromId) && Objects.equals(toId, other.toId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, fromId, toId);
    }

    @Override
    public String toString() {
        // The name is left out of the text, so two edges with different names can print the same.
        return "GoEdge{" + fromId + " -> " + toId + "}";
    }
}
