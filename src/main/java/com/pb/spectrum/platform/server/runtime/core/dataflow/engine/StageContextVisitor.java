/*
 * Visits each stage context of a dataflow, e.g. to add port proxies or register interfaces.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface StageContextVisitor {

    void visit(ServerStageContext context) throws Exception;
}
