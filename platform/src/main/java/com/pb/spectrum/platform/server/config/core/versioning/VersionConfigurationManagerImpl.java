/*
 * Stores each committed version as marshalled XML under a fresh UUID, records its entity type
 * under the same id, and appends a history entry under a type:name key. Reading a version
 * unmarshals that XML again, so each caller gets a new object. Exposure maps each flow key to one
 * version id; expose, unexpose and the listings resolve that id through getVersion. The optional
 * FlowGraphWriter hears of commits and exposure changes after the maps are updated, and every
 * method that touches the maps holds the instance lock.
 */
package com.pb.spectrum.platform.server.config.core.versioning;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityNotFoundException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.graph.FlowGraphWriter;

/**
 * The committed versions of dataflows and process flows, kept in memory, and which of them is
 * exposed (runnable) per flow. A committed version is a copy of the definition made through its
 * XML, so later changes to the definition do not reach it; readers get copies too.
 */
public class VersionConfigurationManagerImpl implements VersionConfigurationManager, ExposureConfigurationManager {

    /**
     * One context for both definition classes; read unmarshals either kind from it and casts the
     * result to Version.
     */
    private final JAXBContext jaxbContext;
    /**
     * Version id to XML, the only stored form of the committed content; versionType shares its ids
     * so listExposedEntities can filter without unmarshalling.
     */
    private final Map<String, String> versionXml = new HashMap<String, String>();
    private final Map<String, EntityType> versionType = new HashMap<String, EntityType>();
    /**
     * Flow key to that flow's histories in commit order.
     */
    private final Map<String, List<VersionHistory>> histories = new HashMap<String, List<VersionHistory>>();
    /** The exposed version id per flow key (type:name). */
    private final Map<String, String> exposed = new LinkedHashMap<String, String>();
    /**
     * May stay null; every call site checks it, so versioning works without graph updates.
     */
    private FlowGraphWriter flowGraphWriter;

    public VersionConfigurationManagerImpl() throws JAXBException {
        // A JAXBException here aborts construction, so no instance exists without a working
        // context.
        jaxbContext = JAXBContext.newInstance(DataflowVersionDefinition.class, ProcessFlowVersionDefinition.class);
    }

    /** Writes the flows into the metadata graph (lineage and the entity browser). */
    public void setFlowGraphWriter(FlowGraphWriter flowGraphWriter) {
        this.flowGraphWriter = flowGraphWriter;
    }

    public String commit(DataflowVersionDefinition definition, String label, String comment) throws VersionConfigurationException {
        // Both overloads only delegate to store, which takes the lock.
        return store(definition, label, comment);
    }

    public String commit(ProcessFlowVersionDefinition definition, String label, String comment) throws VersionConfigurationException {
        return store(definition, label, comment);
    }

    public synchronized List<VersionHistory> getVersionHistory(String name, EntityType type) {
        List<VersionHistory> history = histories.get(key(name, type));
        // An unknown flow gets an empty list, never null; a new list is returned, so callers
        // cannot append to the stored history.
        return history == null ? new ArrayList<VersionHistory>() : new ArrayList<VersionHistory>(history);
    }

    /** A copy of the committed version of that id. */
    public synchronized Version getVersion(String versionId) throws VersionConfigurationException {
        String xml = versionXml.get(versionId);
        if (xml == null) {
            throw new VersionConfigurationException("Version [" + versionId + "] does not exist");
        }
        return read(xml);
    }

    /** Makes the committed version of that id the exposed version of its flow. */
    public synchronized void expose(String versionId) throws VersionConfigurationException {
        // getVersion throws for an unknown id before the exposure map changes; exposing another
        // version of the same flow replaces the earlier id under the same key.
        Version version = getVersion(versionId);
        exposed.put(key(version.getEntityId(), version.getEntityType()), versionId);
        if (flowGraphWriter != null) {
            flowGraphWriter.exposed(version.getEntityId(), version.getEntityType(), versionId);
        }
    }

    /** Ends the exposure of the flow; returns the version that was exposed, or null. */
    public synchronized Version unexpose(String name, EntityType type) throws VersionConfigurationException {
        // The graph writer is told the flow is unexposed even when nothing was exposed.
        String versionId = exposed.remove(key(name, type));
        if (flowGraphWriter != null) {
            flowGraphWriter.exposed(name, type, null);
        }
        return versionId == null ? null : getVersion(versionId);
    }

    public synchronized boolean isEntityExposed(String name, EntityType type) {
        return exposed.containsKey(key(name, type));
    }

    public synchronized Version getExposedEntity(String name, EntityType type) throws ExposureConfigurationException {
        String versionId = exposed.get(key(name, type));
        // Reported as the not-found subtype, so callers can tell "not exposed" from a failed read.
        if (versionId == null) {
            throw new ExposedEntityNotFoundException(type + " [" + name + "] is not exposed");
        }
        try {
            return getVersion(versionId);
        } catch (VersionConfigurationException e) {
            throw new ExposureConfigurationException(e.getMessage(), e);
        }
    }

    public synchronized Collection<Version> listExposedEntities(EntityType type) throws ExposureConfigurationException {
        List<Version> versions = new ArrayList<Version>();
        for (Map.Entry<String, String> entry : exposed.entrySet()) {
            // Filters by the type recorded at commit, compared by identity; results follow the
            // order in which flows were first exposed.
            if (versionType.get(entry.getValue()) == type) {
                try {
                    versions.add(getVersion(entry.getValue()));
                } catch (VersionConfigurationException e) {
                    throw new ExposureConfigurationException(e.getMessage(), e);
                }
            }
        }
        return versions;
    }

    private synchronized String store(Version definition, String label, String comment) throws VersionConfigurationException {
        // Checked before marshalling; nothing is recorded if either the check or marshalling
        // fails.
        if (definition == null || definition.getEntityId() == null) {
            throw new VersionConfigurationException("A version needs a named definition");
        }
        // A random id per commit, so committing the same definition twice makes two distinct
        // versions.
        String versionId = UUID.randomUUID().toString();
        try {
            versionXml.put(versionId, toXml(jaxbContext, definition));
        } catch (JAXBException e) {
            throw new VersionConfigurationException("Unable to commit " + definition.getEntityId(), e);
        }
        versionType.put(versionId, definition.getEntityType());

        VersionHistory history = new VersionHistory();
        history.setVersionId(versionId);
        history.setLabel(label);
        history.setComment(comment);
        history.setUser(SecurityHelper.getLoggedInUsername());
        history.setTimestamp(new Date());
        // Keyed by name and type, so a dataflow and a process flow with the same name keep
        // separate histories.
        String key = key(definition.getEntityId(), definition.getEntityType());
        if (!histories.containsKey(key)) {
            histories.put(key, new ArrayList<VersionHistory>());
        }
        histories.get(key).add(history);
        if (flowGraphWriter != null) {
            // Called while still holding the lock, after the version and its history are recorded.
            flowGraphWriter.versionCommitted(definition, versionId, label);
        }
        return versionId;
    }

    private Version read(String xml) throws VersionConfigurationException {
        try {
            return (Version) jaxbContext.createUnmarshaller().unmarshal(new StringReader(xml));
        } catch (JAXBException e) {
            throw new VersionConfigurationException("Unable to read version", e);
        }
    }

    /** The definition as formatted UTF-8 XML; the flow stores keep their flows so too. */
    public static String toXml(JAXBContext context, Object definition) throws JAXBException {
        Marshaller marshaller = context.createMarshaller();
        // Indented output in UTF-8.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        StringWriter xml = new StringWriter();
        marshaller.marshal(definition, xml);
        return xml.toString();
    }

    private static String key(String name, EntityType type) {
        // The type's string form, a colon, then the name; a null type gives "null:" plus the name
        // rather than an error.
        return type + ":" + name;
    }
}
