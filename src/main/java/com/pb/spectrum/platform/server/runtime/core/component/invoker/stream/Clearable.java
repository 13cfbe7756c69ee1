package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

/**
 * Something that can drop what it holds and start afresh.
 */
public interface Clearable {

    void clear();
}
