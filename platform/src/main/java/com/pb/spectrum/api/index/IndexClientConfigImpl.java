package com.pb.spectrum.api.index;

/** The search index client settings handed to deployed modules. */
public class IndexClientConfigImpl implements IndexClientConfig {
}
