/*
 * Assembles one runnable ProcessFlow for a single run: the caller sets definition, user, process
 * id, output directory and factory, then calls createProcessFlow with the run's settings. That
 * method builds the flow through ProcessFlowFactory and stamps user and process id on it. It gives
 * the flow its own output subdirectory and registers a ClientFileHandler tied to the process id.
 * Finally it lets decorators, including an override decorator built from the settings, adjust the
 * flow. Any failure along the way comes back as ProcessFlowRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.g1.dcg.stage.ValidationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.runtime.core.processflow.ClientFileHandler;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlowFactory;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.processflow.impl.decorator.override.OverrideProcessflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessFlowBuilder {

    private static final Log log = LogFactory.getLog(ProcessFlowBuilder.class);

    private ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager;
    private ProcessFlowVersionDefinition definition;
    private String user;
    private ProcessFlowFactory factory;
    private File outputDir;
    private List<ProcessflowDecorator> decorators = new ArrayList<>();
    private String processId;

    public ProcessFlowBuilder(ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager) {
        this.processFlowStatusRuntimeManager = processFlowStatusRuntimeManager;
    }

    public void setDefinition(ProcessFlowVersionDefinition definition) {
        this.definition = definition;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }
    public void setProcessFlowFactory(ProcessFlowFactory factory) {
        this.factory = factory;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public ProcessFlow createProcessFlow(ProcessflowSettings processflowSettings) {

        try {
            ProcessFlow processFlow = factory.createProcessFlow(definition);
            processFlow.setUser(user);
            // The process id must be set before the next two lines, which read it for the
            // directory name and for the file handler.
            processFlow.setProcessId(processId);
            processFlow.setOutputDir(createSpecificOutputDir(processFlow));
            processFlow.registerInterface(ClientFileHandler.class, new ClientFileHandlerImpl(processFlow.getProcessId(), processFlowStatusRuntimeManager));
            // Decorators run last, after the flow is fully configured, in the order they were
            // added.
            addDecorator(new OverrideProcessflowDecorator(processflowSettings));

            handleDecorators(processFlow);

            return processFlow;
        }
        catch (ProcessFlowTransactionException e) {
            throw new ProcessFlowRuntimeException(e);
        }
        catch (ValidationException e) {
            throw new ProcessFlowRuntimeException(e);
        }
        catch (Exception e) {
            throw new ProcessFlowRuntimeException(e);
        }
    }

    private void addDecorator(ProcessflowDecorator decorator){
        decorators.add(decorator);
    }

    public void handleDecorators(ProcessFlow processFlow) throws Exception {
            for (ProcessflowDecorator decorator : decorators)
                decorator.decorate(processFlow);
    }

    /**
     * The subdirectory name is the flow id and the process id joined by a dot and URL-encoded.
     * Characters such as '/' or spaces become %2F or '+', so the name stays a single path segment;
     * for example, id 7 and process id "run 1" give "7.run+1".
     */
    private File createSpecificOutputDir(ProcessFlow pf) {
        String fileName = null;
        try {
            fileName = URLEncoder.encode(pf.getId()+"."+pf.getProcessId(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            log.warn("Cannot create output dir: "+pf.getId()+"."+pf.getProcessId()+" UTF-8 not supported");
        }
        File pfOutputDir = new File(outputDir, fileName);

        // An existing directory is reused; a failed mkdirs is only logged, and the path is still
        // returned.
        if (!pfOutputDir.exists()) {
            if (!pfOutputDir.mkdirs())
                log.warn("Cannot create output dir: " + pfOutputDir.getAbsolutePath());
        }
        return pfOutputDir;
    }
}
