/*
 * Makes the runtime's row sorter factory available to every stage that has none registered.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.sort;

import com.g1.dcg.stage.sort.RowSorterFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

/**
 * Fills in the runtime's RowSorterFactory for a stage only when the stage lacks one.
 */
public class SorterStageContextVisitor implements StageContextVisitor {

    private final RowSorterFactory rowSorterFactory;

    public SorterStageContextVisitor(RowSorterFactory rowSorterFactory) {
        this.rowSorterFactory = rowSorterFactory;
    }

    @Override
    public void visit(ServerStageContext context) {
        // A stage's own sorter factory is never overwritten, and a null factory given to the
        // constructor makes the visitor do nothing.
        if (rowSorterFactory != null && context.getInterface(RowSorterFactory.class) == null) {
            context.replaceInterface(RowSorterFactory.class, rowSorterFactory);
        }
    }
}
