/*
 * Prepares a ProcessFlow by attaching a StreamLocationOverrideVisitor built from the given
 * settings, so that activity input and output locations can be replaced by overrides. With null
 * settings decorate does nothing and the flow keeps its configured locations.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl.decorator.override;

import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamActivityVisitor;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessflowDecorator;

public class OverrideProcessflowDecorator implements ProcessflowDecorator {
    
    private ProcessflowSettings processflowSettings;

    public OverrideProcessflowDecorator(ProcessflowSettings processflowSettings) {
        this.processflowSettings = processflowSettings;
    }

    @Override
    public void decorate(ProcessFlow processFlow) throws Exception {
        // The visitor also returns early on null settings; checking here avoids attaching a
        // visitor that would do nothing.
        if(processflowSettings != null) {
            StreamActivityVisitor visitor = new StreamLocationOverrideVisitor(processflowSettings);
            processFlow.addVisitor(visitor);
        }
    }

}
