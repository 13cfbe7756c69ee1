package com.pb.spectrum.platform.stages.externalws.mapping.node.impl;

import java.util.List;

/**
 * Builds the data-node builders that read data shaped like the schema item S.
 */
public interface DataNodeBuilderFactory<B, S> {

    List<B> create(S source);
}
