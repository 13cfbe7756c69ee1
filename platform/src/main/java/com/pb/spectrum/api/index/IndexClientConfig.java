package com.pb.spectrum.api.index;

/** The settings of the platform's search index client, handed to deployed modules. */
public interface IndexClientConfig {
}
