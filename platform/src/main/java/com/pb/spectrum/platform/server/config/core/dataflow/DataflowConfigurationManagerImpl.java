/*
 * Keeps every saved dataflow as its serialized XML in a name-ordered map and parses it back into a
 * DataflowVersionDefinition on each read, so callers get a fresh object and changes reach the
 * store only through save. Import, update, register and delete change the map and tell the flow
 * graph writer; exposing goes through the version manager, which holds committed and exposed
 * versions, and the dataflow runtime is told of each publish, unpublish or removal of an exposed
 * version. Import, update, expose, unexpose and delete check a permission with the ACL manager
 * before changing anything. Methods that touch the map are synchronized on this object.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.springframework.security.acls.model.Permission;

import com.g1.cdq.util.XMLUtil;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.RemoteServerStage;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.graph.FlowGraphWriter;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationException;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationManagerImpl;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.job.StreamLocationUnmarshaller;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

/**
 * The saved dataflows, kept in memory as their dataflow XML (.df), by name. Exposing commits go
 * through the version manager, which keeps the exposed versions; the dataflow runtime, when the
 * server has one, validates definitions and hears of each publish, unpublish and delete.
 * Importing, updating, exposing and deleting take the current user's permission on the dataflow
 * (Platform.Dataflow: CREATE for a new one, WRITE, DELETE).
 */
public class DataflowConfigurationManagerImpl implements DataflowConfigurationManager, DataflowConfigurationProvider {

    /**
     * Built once for DataflowVersionDefinition and shared across threads, while parseDataflowXML
     * creates its own Unmarshaller each time.
     */
    private final JAXBContext jaxbContext;
    /**
     * Name to stored XML; the TreeMap keeps names sorted, so listDataflows returns them in name
     * order, and all access goes through this object's lock.
     */
    private final Map<String, String> dataflows = new TreeMap<String, String>();
    /**
     * Called without a null check when listing, exposing, unexposing, deleting and reading exposed
     * versions, so it must be set before any of those; the other collaborators may stay null and
     * are then skipped.
     */
    private VersionConfigurationManagerImpl versionConfigurationManager;
    private DataflowRuntimeManager dataflowRuntimeManager;
    private StageRuntimeManager stageRuntimeManager;
    private AclConfigurationManager aclConfigurationManager;
    private FlowGraphWriter flowGraphWriter;

    /**
     * Creating the context can fail with JAXBException, which escapes the constructor.
     */
    public DataflowConfigurationManagerImpl() throws JAXBException {
        jaxbContext = JAXBContext.newInstance(DataflowVersionDefinition.class);
    }

    public void setVersionConfigurationManager(VersionConfigurationManagerImpl versionConfigurationManager) {
        this.versionConfigurationManager = versionConfigurationManager;
    }

    public void setDataflowRuntimeManager(DataflowRuntimeManager dataflowRuntimeManager) {
        this.dataflowRuntimeManager = dataflowRuntimeManager;
    }

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager aclConfigurationManager) {
        this.aclConfigurationManager = aclConfigurationManager;
    }

    /** Writes the flows into the metadata graph (lineage and the entity browser). */
    public void setFlowGraphWriter(FlowGraphWriter flowGraphWriter) {
        this.flowGraphWriter = flowGraphWriter;
    }

    /**
     * Parses each stored XML again, so one unreadable entry fails the whole listing; the exposed
     * flag is asked of the version manager for each dataflow.
     */
    public synchronized List<DataflowDescriptor> listDataflows() throws DataflowConfigurationException {
        List<DataflowDescriptor> list = new ArrayList<DataflowDescriptor>();
        for (String xml : dataflows.values()) {
            DataflowVersionDefinition definition = read(xml);
            list.add(new DataflowDescriptor(definition.getName(), definition.getType(), isDataFlowExposed(definition.getName())));
        }
        return list;
    }

    public synchronized boolean dataflowExists(String dataflowName) {
        return dataflows.containsKey(dataflowName);
    }

    /** The dataflow of that name, or null (the runtime asks for each stage name of a flow). */
    public synchronized DataflowVersionDefinition getDataflow(String dataflowName) throws DataflowConfigurationException {
        String xml = dataflows.get(dataflowName);
        return xml == null ? null : read(xml);
    }

    /**
     * Same lookup as getDataflow but turns absence into an exception; from an unsynchronized
     * caller it takes the lock through getDataflow.
     */
    private DataflowVersionDefinition requireDataflow(String dataflowName) throws DataflowConfigurationException {
        DataflowVersionDefinition definition = getDataflow(dataflowName);
        if (definition == null) {
            throw new DataflowConfigurationException("Dataflow [" + dataflowName + "] does not exist");
        }
        return definition;
    }

    /**
     * Parsing comes first so malformed XML fails before any permission check, then an existing
     * name is refused unless overwrite is set; the permission is WRITE when the name exists and
     * CREATE otherwise. The stored text is the re-serialized definition, not the given string, so
     * a later export can differ in layout from what was imported.
     */
    public synchronized void importDataflow(String dataflowXml, boolean overwrite) throws DataflowConfigurationException {
        DataflowVersionDefinition definition = parseDataflowXML(dataflowXml.getBytes(StandardCharsets.UTF_8));
        if (!overwrite && dataflows.containsKey(definition.getName())) {
            throw new DataflowConfigurationException("Dataflow [" + definition.getName() + "] already exists");
        }
        checkPermission(definition.getName(), dataflows.containsKey(definition.getName()) ? SpectrumPermission.WRITE : SpectrumPermission.CREATE);
        save(definition);
    }

    /**
     * An exposed export is the version manager's copy written out now; otherwise the stored XML is
     * returned as is, without parsing.
     */
    public synchronized String exportDataflowByID(String dataflowName, boolean exposed) throws DataflowConfigurationException {
        if (exposed) {
            return write(getExposedDataflow(dataflowName));
        }
        if (!dataflows.containsKey(dataflowName)) {
            throw new DataflowConfigurationException("Dataflow [" + dataflowName + "] does not exist");
        }
        return dataflows.get(dataflowName);
    }

    private DataflowVersionDefinition getExposedDataflow(String dataflowName) throws DataflowConfigurationException {
        try {
            return (DataflowVersionDefinition) versionConfigurationManager.getExposedEntity(dataflowName, EntityType.Dataflow);
        } catch (ExposureConfigurationException e) {
            throw new DataflowConfigurationException(e.getMessage(), e);
        }
    }

    /**
     * Not synchronized: it touches no shared state and uses a new Unmarshaller per call, since
     * Unmarshaller instances are not thread-safe.
     */
    public DataflowVersionDefinition parseDataflowXML(byte[] dataflowXml) throws DataflowConfigurationException {
        Object parsed;
        try {
            parsed = jaxbContext.createUnmarshaller().unmarshal(new ByteArrayInputStream(dataflowXml));
        } catch (JAXBException e) {
            // A JAXBException may carry no message of its own, with the parser's error only in the
            // linked exception, so that is reported instead.
            String message = e.getMessage() != null ? e.getMessage() : String.valueOf(e.getLinkedException());
            throw new DataflowConfigurationException("Invalid dataflow XML: " + message, e);
        }
        // A well-formed document whose root maps to another bound class is refused here.
        if (!(parsed instanceof DataflowVersionDefinition)) {
            throw new DataflowConfigurationException("Invalid dataflow XML: the root element is not a dataflow");
        }
        DataflowVersionDefinition definition = (DataflowVersionDefinition) parsed;
        // A name of only whitespace is refused, but a name with surrounding spaces is kept
        // untrimmed and becomes the map key as is.
        if (definition.getName() == null || definition.getName().trim().isEmpty()) {
            throw new DataflowConfigurationException("Invalid dataflow XML: the dataflow has no name");
        }
        return definition;
    }

    /**
     * Existence is checked before permission, so an unknown name fails as not existing whatever
     * the caller's rights. The map entry and the graph are cleared before unexposing, so an error
     * from the version manager or runtime still leaves the dataflow removed here; the runtime
     * hears only when an exposed version existed.
     */
    public synchronized void deleteDataflow(String dataflowName) throws DataflowConfigurationException {
        DataflowVersionDefinition definition = requireDataflow(dataflowName);
        checkPermission(dataflowName, SpectrumPermission.DELETE);
        dataflows.remove(dataflowName);
        if (flowGraphWriter != null) {
            flowGraphWriter.flowDeleted(dataflowName, EntityType.Dataflow);
        }
        try {
            Version exposed = versionConfigurationManager.unexpose(definition.getName(), EntityType.Dataflow);
            if (exposed != null && dataflowRuntimeManager != null) {
                dataflowRuntimeManager.dataflowDeleted((DataflowVersionDefinition) exposed);
            }
        } catch (VersionConfigurationException | DataflowRuntimeException e) {
            throw new DataflowConfigurationException(e.getMessage(), e);
        }
    }

    /**
     * Not synchronized; the lookup takes the lock briefly and validation works on the parsed copy.
     */
    public ValidationResults validateDataflow(String dataflowName) throws DataflowConfigurationException {
        return validateDataflow(requireDataflow(dataflowName));
    }

    /** Checks that every stage names what it runs and every port's channel is one of the flow's; then the runtime's rules. */
    public ValidationResults validateDataflow(DataflowVersionDefinition definition) {
        ValidationResults results = new ValidationResults();
        Set<DataflowChannelDefinition> channels = definition.getChannels();
        for (DataflowStageDefinition stage : definition.getStages()) {
            // Errors are reported under the stage's label, or its stage id when it has none.
            String label = stage.getLabel() != null ? stage.getLabel() : stage.getStageId();
            if (stage.getStageName() == null || stage.getStageName().isEmpty()) {
                results.addError(ValidationErrorType.Stage, label, "The stage does not name the stage it runs");
            }
            for (DataflowInputPortDefinition port : stage.getInputPorts()) {
                checkChannel(port.getChannel(), channels, label, results);
            }
            for (DataflowOutputPortDefinition port : stage.getOutputPorts()) {
                checkChannel(port.getChannel(), channels, label, results);
            }
        }
        // The runtime's own checks are added only when the server has a runtime; without one only
        // the structural checks above apply.
        if (dataflowRuntimeManager != null) {
            results.mergeResults(dataflowRuntimeManager.validateDataflow(definition));
        }
        return results;
    }

    /**
     * A version of another kind is refused before any permission check. The exposure state is read
     * before exposing, so updated is true only when this replaces an already published version;
     * read afterwards it would always be true. Version and runtime errors are rewrapped as
     * DataflowConfigurationException.
     */
    public synchronized void expose(String versionId) throws DataflowConfigurationException {
        try {
            Version version = versionConfigurationManager.getVersion(versionId);
            if (!(version instanceof DataflowVersionDefinition)) {
                throw new DataflowConfigurationException("Version [" + versionId + "] is not a dataflow");
            }
            checkPermission(version.getEntityId(), SpectrumPermission.WRITE);
            boolean updated = versionConfigurationManager.isEntityExposed(version.getEntityId(), EntityType.Dataflow);
            versionConfigurationManager.expose(versionId);
            if (dataflowRuntimeManager != null) {
                dataflowRuntimeManager.dataflowPublished((DataflowVersionDefinition) version, updated);
            }
        } catch (VersionConfigurationException | DataflowRuntimeException e) {
            throw new DataflowConfigurationException(e.getMessage(), e);
        }
    }

    /**
     * Permission is checked before anything changes; the version manager returns the version that
     * was exposed, or null when none was, and only a real one is passed to the runtime.
     */
    public synchronized void unexpose(String dataflowName) throws DataflowConfigurationException {
        checkPermission(dataflowName, SpectrumPermission.WRITE);
        try {
            Version exposed = versionConfigurationManager.unexpose(dataflowName, EntityType.Dataflow);
            if (exposed != null && dataflowRuntimeManager != null) {
                dataflowRuntimeManager.dataflowUnpublished((DataflowVersionDefinition) exposed);
            }
        } catch (VersionConfigurationException | DataflowRuntimeException e) {
            throw new DataflowConfigurationException(e.getMessage(), e);
        }
    }

    /**
     * Stages without input or output ports, embedded ones named child.label. Overwritable: so says the
     * stage runtime or, for a stage it does not know, its settings hold a file or esfile location.
     */
    public List<String> getSourceSinkStageNames(String dataflowName, boolean exposed, boolean overwritableOnly)
            throws DataflowConfigurationException {
        // Exposed lookups go to the version manager; otherwise the stored dataflow must exist. For
        // a top stage Read with no input ports and an embedded flow Sub whose stage Write has no
        // output ports, the result is Read, Sub.Write.
        DataflowVersionDefinition definition = exposed ? getExposedDataflow(dataflowName) : requireDataflow(dataflowName);
        List<String> names = new ArrayList<String>();
        addSourceSinkStageNames(definition, "", overwritableOnly, names);
        return names;
    }

    /**
     * Permission is CREATE for a new name and WRITE otherwise; the definition is saved first,
     * then, if asked, committed as a new version and exposed, which checks WRITE again and
     * notifies the runtime. Java locks are reentrant, so the nested synchronized expose does not
     * block.
     */
    public synchronized void updateDataflow(DataflowVersionDefinition definition, boolean exposed) throws DataflowConfigurationException {
        checkPermission(definition.getName(), dataflows.containsKey(definition.getName()) ? SpectrumPermission.WRITE : SpectrumPermission.CREATE);
        save(definition);
        if (exposed) {
            try {
                expose(versionConfigurationManager.commit(definition, "Updated", "Dataflow updated"));
            } catch (VersionConfigurationException e) {
                throw new DataflowConfigurationException(e.getMessage(), e);
            }
        }
    }

    /**
     * Writes the given definition, not the stored one of its name.
     */
    public String exportDataflow(DataflowVersionDefinition definition) throws DataflowConfigurationException {
        return write(definition);
    }

    public boolean isDataFlowExposed(String name) {
        return versionConfigurationManager.isEntityExposed(name, EntityType.Dataflow);
    }

    /**
     * Maps each dataflow name to its stages that run on the given server, by stage id and stage
     * name; dataflows with no such stage are left out, and only stored definitions are searched,
     * not exposed versions.
     */
    public synchronized Map<String, Collection<RemoteServerStage>> getRemoteServerStages(String serverId) throws DataflowConfigurationException {
        Map<String, Collection<RemoteServerStage>> stages = new HashMap<String, Collection<RemoteServerStage>>();
        for (String xml : dataflows.values()) {
            DataflowVersionDefinition definition = read(xml);
            for (DataflowStageDefinition stage : definition.getStages()) {
                if (serverId.equals(stage.getServerId())) {
                    if (!stages.containsKey(definition.getName())) {
                        stages.put(definition.getName(), new ArrayList<RemoteServerStage>());
                    }
                    stages.get(definition.getName()).add(new RemoteServerStage(stage.getStageId(), stage.getStageName()));
                }
            }
        }
        return stages;
    }

    /** Saves the template's dataflow, replacing an earlier one of its name. */
    public synchronized void register(DataflowTemplateConfiguration template) throws DataflowConfigurationException {
        // The put in save replaces any dataflow of the same name.
        save(parseDataflowXML(template.getSpecification().getXml().getBytes(StandardCharsets.UTF_8)));
    }

    /** Removes the template's dataflow. */
    public synchronized void unregister(DataflowTemplateConfiguration template) throws DataflowConfigurationException {
        // The name comes from parsing the template's XML again, so an unparseable template throws;
        // deletion goes through deleteDataflow with its DELETE check and unexposing, and an absent
        // name does nothing.
        String name = parseDataflowXML(template.getSpecification().getXml().getBytes(StandardCharsets.UTF_8)).getName();
        if (dataflows.containsKey(name)) {
            deleteDataflow(name);
        }
    }

    /**
     * Checks against the Platform.Dataflow resource type using the permission's bit mask; with no
     * ACL manager set nothing is checked.
     */
    private void checkPermission(String dataflowName, Permission permission) {
        if (aclConfigurationManager != null) {
            aclConfigurationManager.checkPermission(dataflowName, "Platform.Dataflow", permission.getMask());
        }
    }

    /**
     * The map is updated before the graph writer is told, so the writer sees a dataflow that is
     * already stored; a serialization failure leaves the map unchanged.
     */
    private void save(DataflowVersionDefinition definition) throws DataflowConfigurationException {
        dataflows.put(definition.getName(), write(definition));
        if (flowGraphWriter != null) {
            flowGraphWriter.flowSaved(definition);
        }
    }

    /**
     * Each call yields a new object, so changes to it never reach the map.
     */
    private DataflowVersionDefinition read(String xml) throws DataflowConfigurationException {
        return parseDataflowXML(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serializes through the version manager's static toXml helper with this class's context; JAXB
     * failures are rewrapped with the dataflow's name.
     */
    private String write(DataflowVersionDefinition definition) throws DataflowConfigurationException {
        try {
            return VersionConfigurationManagerImpl.toXml(jaxbContext, definition);
        } catch (JAXBException e) {
            throw new DataflowConfigurationException("Unable to write dataflow " + definition.getName(), e);
        }
    }

    /**
     * A port with no channel is not reported; otherwise the channel must be found in the flow's
     * set, so the check relies on DataflowChannelDefinition's equals and hashCode.
     */
    private static void checkChannel(DataflowChannelDefinition channel, Set<DataflowChannelDefinition> channels,
            String label, ValidationResults results) {
        if (channel != null && !channels.contains(channel)) {
            results.addError(ValidationErrorType.Stage, label, "A port refers to channel [" + channel.getChannelId()
                    + "], which the dataflow does not have");
        }
    }

    /**
     * Walks the stages in order and recurses into each named child flow, lengthening the prefix by
     * the child's name and a dot, so deeper stages come out as Sub.Inner.Stage.
     */
    private void addSourceSinkStageNames(DataflowVersionDefinition definition, String prefix,
            boolean overwritableOnly, List<String> names) throws DataflowConfigurationException {
        for (DataflowStageDefinition stage : definition.getStages()) {
            String label = prefix + (stage.getLabel() != null ? stage.getLabel() : stage.getStageId());
            // A stage counts when either port list is empty, so a stage with no ports at all is
            // included too.
            boolean sourceOrSink = stage.getInputPorts().isEmpty() || stage.getOutputPorts().isEmpty();
            if (sourceOrSink && (!overwritableOnly || hasFileLocation(stage))) {
                names.add(label);
            }
            DataflowVersionDefinition child = stage.getChildDataflowVersionDefinition();
            // A child flow without a name is not searched.
            if (child != null && child.getName() != null) {
                addSourceSinkStageNames(child, prefix + child.getName() + ".", overwritableOnly, names);
            }
        }
    }

    private boolean hasFileLocation(DataflowStageDefinition stage) throws DataflowConfigurationException {
        // The stage runtime decides whenever it knows the stage's name; its ValidationException is
        // rewrapped.
        if (stageRuntimeManager != null && stageRuntimeManager.getRegisteredStage(stage.getStageName()) != null) {
            try {
                return stageRuntimeManager.isOverwritableStage(stage);
            } catch (ValidationException e) {
                throw new DataflowConfigurationException(e.getMessage(), e);
            }
        }
        // Otherwise only settings that look like XML are examined.
        if (stage.getSettings() == null || !stage.getSettings().trim().startsWith("<")) {
            return false;
        }
        // The settings are parsed into a DOM and read as a stream location; only file and esfile
        // URLs count, and any failure, such as malformed settings, means not overwritable.
        try {
            URL url = new StreamLocationUnmarshaller(XMLUtil.createDocument(stage.getSettings()).getDocumentElement()).getUrl();
            return url != null && ("file".equals(url.getProtocol()) || "esfile".equals(url.getProtocol()));
        } catch (Exception e) {
            return false;
        }
    }
}
