/*
 * Something that lets a visitor see its parts.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface Visitable<T> {

    void accept(T visitor) throws Exception;
}
