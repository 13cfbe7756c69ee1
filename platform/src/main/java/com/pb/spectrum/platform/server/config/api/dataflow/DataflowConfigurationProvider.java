package com.pb.spectrum.platform.server.config.api.dataflow;

import java.util.Collection;
import java.util.Map;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;

/**
 * The saved dataflows, as the runtime reads and updates them.
 */
public interface DataflowConfigurationProvider {

    /** The saved (exposed) dataflow of the given name. */
    DataflowVersionDefinition getDataflow(String name) throws DataflowConfigurationException;

    /** Saves a changed definition; exposed says whether to expose the saved version. */
    void updateDataflow(DataflowVersionDefinition definition, boolean exposed) throws DataflowConfigurationException;

    /** The definition as dataflow XML. */
    String exportDataflow(DataflowVersionDefinition definition) throws DataflowConfigurationException;

    ValidationResults validateDataflow(DataflowVersionDefinition definition);

    boolean isDataFlowExposed(String name) throws DataflowConfigurationException;

    /** By dataflow id, the stages of saved dataflows that run on the given remote server. */
    Map<String, Collection<RemoteServerStage>> getRemoteServerStages(String serverId) throws DataflowConfigurationException;

    void register(DataflowTemplateConfiguration template) throws DataflowConfigurationException;

    void unregister(DataflowTemplateConfiguration template) throws DataflowConfigurationException;
}
