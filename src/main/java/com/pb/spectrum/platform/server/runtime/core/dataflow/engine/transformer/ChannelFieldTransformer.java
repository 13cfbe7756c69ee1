/*
 * Keeps the field transformers of one channel definition as an ordered chain, and transform
 * applies them in sequence to each record map. Chains from other channels can be merged in front
 * with prepend or added behind with appendTransformers. mergedChannelIds lets each channel id be
 * merged at most once. Null maps and the END_ROW marker pass through unchanged, and clone copies
 * each transformer so the copy can run on its own.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds a collection of field transformers for a channel definition.
 */
public class ChannelFieldTransformer implements FieldTransformer {

    private String channelDefinitionId;
    /**
     * Starts with this channel's own id, so merging a channel into itself, or merging the same
     * channel twice, does nothing.
     */
    private Set<String> mergedChannelIds = new HashSet<String>();
    private List<FieldTransformer> transformers = new ArrayList<FieldTransformer>();

    public ChannelFieldTransformer(String channelDefinitionId) {
        this.channelDefinitionId = channelDefinitionId;
        this.mergedChannelIds.add(channelDefinitionId);
    }

    public String getChannelDefinitionId() {
        return channelDefinitionId;
    }

    public void addTransformer(FieldTransformer fieldTransformer) {
        transformers.add(fieldTransformer);
    }

    /**
     * Prepend the transformers from the specified ChannelFieldTransformer to the beginning of the list of transformers
     * in this ChannelFieldTransformer.
     *
     * @param channelFieldTransformer The ChannelFieldTransformer whose transformers are to be prepended to this ChannelFieldTransformer.
     *
     * @throws IllegalArgumentException If the ChannelFieldTransformer to prepend is null.
     */
    public void prepend(ChannelFieldTransformer channelFieldTransformer) {
        if (channelFieldTransformer == null) {
            throw new IllegalArgumentException("channelFieldTransformer cannot be null");
        }
        if (mergedChannelIds.contains(channelFieldTransformer.channelDefinitionId)) {
            // Has already been merged, don't do it again.
            return ;
        }
        // Only the other channel's own id is recorded, not the ids it had merged, so those
        // channels can still be merged here again.
        mergedChannelIds.add(channelFieldTransformer.channelDefinitionId);
        // A new list is built instead of inserting at the front. For example, an own chain [C]
        // with [A,B] prepended becomes [A,B,C].
        List<FieldTransformer> originalTransformers = transformers;
        transformers = new ArrayList<FieldTransformer>();
        transformers.addAll(channelFieldTransformer.transformers);
        transformers.addAll(originalTransformers);
    }

    public void appendTransformers(ChannelFieldTransformer channelFieldTransformer) {
        if (channelFieldTransformer == null) {
            throw new IllegalArgumentException("channelFieldTransformer cannot be null");
        }
        if (mergedChannelIds.contains(channelFieldTransformer.channelDefinitionId)) {
            // Has already been merged, don't do it again.
            return;
        }
        mergedChannelIds.add(channelFieldTransformer.channelDefinitionId);
        transformers.addAll(channelFieldTransformer.transformers);
    }

    public void transform(Map<String, Object> data) throws FieldTransformerException {
        if (data == null) return;
        // The check is by identity, so only the shared END_ROW instance is skipped.
        if (data == ServerPort.END_ROW) return;
        for(FieldTransformer transformer : transformers) {
            // Each transformer sees the map as the earlier ones left it; an exception stops the
            // chain, and later transformers are not applied.
            transformer.transform(data);
        }
    }

    public ChannelFieldTransformer clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the transformer list and the mergedChannelIds
        // set are replaced below.
        ChannelFieldTransformer channelFieldTransformer = (ChannelFieldTransformer) super.clone();
        List<FieldTransformer> transformers = new ArrayList<FieldTransformer>();
        for(FieldTransformer transformer : this.transformers) {
            transformers.add((FieldTransformer) transformer.clone());
        }
        channelFieldTransformer.transformers = transformers;
        channelFieldTransformer.mergedChannelIds = new HashSet<String>(this.mergedChannelIds);
        return channelFieldTransformer;
    }
}
