/*
 * Stage visitor that fails validation when the visited stage's dataflow declares any file
 * resources; the nested dataflow factory registers it as a post-build visitor, so embedded flows
 * that use local files are rejected at build time.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

/**
 * Visitor to disallow local files in embedded flows.
 *
 */
public class LocalFileVisitor implements StageContextVisitor {

    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor#visit(com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext)
     */
    @Override
    public void visit(ServerStageContext context) throws Exception {

        Dataflow dataflow = context.getDataflow();

        // The check is on the whole dataflow rather than the stage, so the first stage visited
        // already throws; the error type is Dataflow with an empty second field.
        if (dataflow.getFileResources().size() > 0) {
            // Throw the validation exception...
            throw new ValidationException(new ValidationResults(ValidationErrorType.Dataflow, "",
                "Local files are not supported within iterated embedded flows"));
        }

    }

}
