/*
 * Adds behaviour to a built dataflow process, typically listeners and visitors.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface DataflowDecorator {

    void decorate(DataflowProcess dataflowProcess) throws Exception;
}
