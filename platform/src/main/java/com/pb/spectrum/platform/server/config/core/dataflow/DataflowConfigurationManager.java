package com.pb.spectrum.platform.server.config.core.dataflow;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.List;

/**
 * The stored dataflows (their .df XML) and their exposure.
 */
public interface DataflowConfigurationManager {

    List<DataflowDescriptor> listDataflows() throws DataflowConfigurationException;

    boolean dataflowExists(String dataflowName) throws DataflowConfigurationException;

    /** The latest saved definition of the dataflow. */
    DataflowVersionDefinition getDataflow(String dataflowName) throws DataflowConfigurationException;

    /** Stores the dataflow of the XML; an existing one is replaced only when overwrite is set. */
    void importDataflow(String dataflowXml, boolean overwrite) throws DataflowConfigurationException;

    /** The XML of the dataflow's latest version, or of its exposed version. */
    String exportDataflowByID(String dataflowName, boolean exposed) throws DataflowConfigurationException;

    DataflowVersionDefinition parseDataflowXML(byte[] dataflowXml) throws DataflowConfigurationException;

    void deleteDataflow(String dataflowName) throws DataflowConfigurationException;

    ValidationResults validateDataflow(String dataflowName) throws DataflowConfigurationException;

    /** Exposes the committed version of that id. */
    void expose(String versionId) throws DataflowConfigurationException;

    void unexpose(String dataflowName) throws DataflowConfigurationException;

    /** The names of the dataflow's source and sink stages (only those whose input or output may be overwritten, if asked). */
    List<String> getSourceSinkStageNames(String dataflowName, boolean exposed, boolean overwritableOnly)
            throws DataflowConfigurationException;
}
