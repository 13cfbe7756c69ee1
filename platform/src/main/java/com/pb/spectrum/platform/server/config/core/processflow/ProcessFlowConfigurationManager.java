package com.pb.spectrum.platform.server.config.core.processflow;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

import java.util.List;

/**
 * The stored process flows (their .pf XML) and their exposure.
 */
public interface ProcessFlowConfigurationManager {

    List<ProcessFlowDescriptor> listAllDescriptors() throws ProcessFlowConfigurationException;

    boolean processFlowExists(String processFlowName);

    /** The latest saved definition, or null. */
    ProcessFlowVersionDefinition getDefinition(String processFlowName) throws ProcessFlowConfigurationException;

    /** Stores the process flow of the XML; an existing one is replaced only when overwrite is set. */
    void importProcessFlow(String processFlowXml, boolean overwrite) throws ProcessFlowConfigurationException;

    String exportProcessFlow(ProcessFlowVersionDefinition definition) throws ProcessFlowConfigurationException;

    ProcessFlowVersionDefinition parseDataflowXML(byte[] processFlowXml) throws ProcessFlowConfigurationException;

    void deleteDefinition(String processFlowName) throws ProcessFlowConfigurationException;

    ValidationResults validateDefinition(ProcessFlowVersionDefinition definition) throws ProcessFlowConfigurationException;

    boolean isProcessFlowExposed(String processFlowName) throws ProcessFlowConfigurationException;

    /** Exposes the committed version of that id. */
    void expose(String versionId) throws ProcessFlowConfigurationException;

    void unexpose(String processFlowName) throws ProcessFlowConfigurationException;
}
