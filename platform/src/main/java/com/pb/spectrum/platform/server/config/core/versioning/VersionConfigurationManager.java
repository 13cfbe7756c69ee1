package com.pb.spectrum.platform.server.config.core.versioning;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

import java.util.List;

/**
 * The committed versions of dataflows and process flows.
 */
public interface VersionConfigurationManager {

    /** Commits the definition as a new version; returns its version id. */
    String commit(DataflowVersionDefinition definition, String label, String comment) throws VersionConfigurationException;

    String commit(ProcessFlowVersionDefinition definition, String label, String comment) throws VersionConfigurationException;

    List<VersionHistory> getVersionHistory(String name, EntityType type) throws VersionConfigurationException;
}
