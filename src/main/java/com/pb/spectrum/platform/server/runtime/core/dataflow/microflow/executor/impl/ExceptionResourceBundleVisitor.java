/*
 * A microflow runs on whichever server takes its batch, where no job collects resource bundles,
 * so every stage of it gets a ResourceBundleFactory that refuses to create one.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.g1.dcg.stage.ResourceBundle;
import com.g1.dcg.stage.ResourceBundleFactory;
import com.g1.dcg.stage.ResourceBundlesNotSupportedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

public class ExceptionResourceBundleVisitor implements StageContextVisitor {

    private static final ResourceBundleFactory REFUSING_FACTORY = new ResourceBundleFactory() {
        @Override
        public ResourceBundle create(String type, String name) throws ResourceBundlesNotSupportedException {
            throw new ResourceBundlesNotSupportedException("Resource bundles are not supported in distributed stages (" + type + " " + name + ")");
        }
    };

    @Override
    public void visit(ServerStageContext context) {
        context.replaceInterface(ResourceBundleFactory.class, REFUSING_FACTORY);
    }
}
