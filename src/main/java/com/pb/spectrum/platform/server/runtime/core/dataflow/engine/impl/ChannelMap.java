/*
 * Resolves channel ids across subflow boundaries: a channel id inside a subflow can be chained to
 * the id of the channel outside it, and chains are followed to their end, so a port inside nested
 * subflows joins the channel of the outermost flow.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChannelMap {

    private final Map<String, String> chains = new HashMap<String, String>();

    public synchronized void chainChannels(String id, String toChannelId) {
        if (id != null && !id.equals(toChannelId)) {
            chains.put(id, toChannelId);
        }
    }

    /**
     * The id at the end of the chain starting at id; an id that is not chained is its own answer.
     */
    public synchronized String getChainedChannelId(String id) {
        String current = id;
        Set<String> seen = new HashSet<String>();
        while (current != null && chains.containsKey(current) && seen.add(current)) {
            current = chains.get(current);
        }
        return current;
    }
}
