/*
 * Stores process flows in memory as XML text by name, keeps the activities the runtime has
 * registered, and checks definitions against them. An import parses the XML, needs a non-blank
 * name, and stores the JAXB re-serialized form under that name. It then tells the flow graph
 * writer, when one is set. getDefinition parses the stored text again on each call. Exposure goes
 * through the version manager: expose takes a version id and first checks it is a process flow
 * version, and deleting a flow also unexposes it. Most methods synchronize on the instance;
 * parsing and export use only the JAXB context.
 */
package com.pb.spectrum.platform.server.config.core.processflow;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowTransitionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.metadata.graph.FlowGraphWriter;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationException;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationManagerImpl;

/**
 * The saved process flows, kept in memory as their process flow XML (.pf), by name, and the
 * activities the process flow runtime has registered (by type and name), against which
 * definitions are validated. Versions and exposure go through the version manager.
 */
public class ProcessFlowConfigurationManagerImpl implements ProcessFlowConfigurationManager, ProcessFlowConfigurationProvider {

    /**
     * Built once because JAXBContext creation is costly; an unmarshaller is made per parse since
     * unmarshallers are not meant to be shared across threads.
     */
    private final JAXBContext jaxbContext;
    /**
     * A TreeMap, so listAllDescriptors returns flows in name order.
     */
    private final Map<String, String> processFlows = new TreeMap<String, String>();
    /**
     * Keyed by key(name, type); registering the same name and type again replaces the entry.
     */
    private final Map<String, ActivityMetadata> activities = new HashMap<String, ActivityMetadata>();
    /**
     * Must be set before listing, expose, unexpose, deletion or exposure checks, which all call it
     * without a null check.
     */
    private VersionConfigurationManagerImpl versionConfigurationManager;
    /**
     * Optional; when null, saves and deletes are not reported to the graph.
     */
    private FlowGraphWriter flowGraphWriter;

    public ProcessFlowConfigurationManagerImpl() throws JAXBException {
        jaxbContext = JAXBContext.newInstance(ProcessFlowVersionDefinition.class);
    }

    public void setVersionConfigurationManager(VersionConfigurationManagerImpl versionConfigurationManager) {
        this.versionConfigurationManager = versionConfigurationManager;
    }

    /** Writes the flows into the metadata graph (lineage and the entity browser). */
    public void setFlowGraphWriter(FlowGraphWriter flowGraphWriter) {
        this.flowGraphWriter = flowGraphWriter;
    }

    public synchronized List<ProcessFlowDescriptor> listAllDescriptors() {
        List<ProcessFlowDescriptor> list = new ArrayList<ProcessFlowDescriptor>();
        for (String name : processFlows.keySet()) {
            ProcessFlowDescriptor descriptor = new ProcessFlowDescriptor(name);
            // Asks the version manager once per flow, while this instance's lock is held.
            descriptor.setExposed(isProcessFlowExposed(name));
            list.add(descriptor);
        }
        return list;
    }

    public synchronized boolean processFlowExists(String processFlowName) {
        return processFlows.containsKey(processFlowName);
    }

    public synchronized ProcessFlowVersionDefinition getDefinition(String processFlowName) throws ProcessFlowConfigurationException {
        String xml = processFlows.get(processFlowName);
        // Parsing on each call gives every caller its own definition object, so changes to it do
        // not reach the stored XML.
        return xml == null ? null : parseDataflowXML(xml.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void importProcessFlow(String processFlowXml, boolean overwrite) throws ProcessFlowConfigurationException {
        // Parsed before any check or change, so invalid XML stores nothing and leaves the graph
        // alone.
        ProcessFlowVersionDefinition definition = parseDataflowXML(processFlowXml.getBytes(StandardCharsets.UTF_8));
        // The key comes from the name inside the XML, not from the caller.
        if (!overwrite && processFlows.containsKey(definition.getName())) {
            throw new ProcessFlowConfigurationException("Process flow [" + definition.getName() + "] already exists");
        }
        // Stores the text JAXB writes back, not the caller's text, so stored XML has one format.
        processFlows.put(definition.getName(), exportProcessFlow(definition));
        if (flowGraphWriter != null) {
            flowGraphWriter.flowSaved(definition);
        }
    }

    public String exportProcessFlow(ProcessFlowVersionDefinition definition) throws ProcessFlowConfigurationException {
        try {
            return VersionConfigurationManagerImpl.toXml(jaxbContext, definition);
        } catch (JAXBException e) {
            throw new ProcessFlowConfigurationException("Unable to write process flow " + definition.getName(), e);
        }
    }

    public ProcessFlowVersionDefinition parseDataflowXML(byte[] processFlowXml) throws ProcessFlowConfigurationException {
        Object parsed;
        try {
            parsed = jaxbContext.createUnmarshaller().unmarshal(new ByteArrayInputStream(processFlowXml));
        } catch (JAXBException e) {
            // A JAXBException often has a null message and carries the parser's error as its
            // linked exception.
            String message = e.getMessage() != null ? e.getMessage() : String.valueOf(e.getLinkedException());
            throw new ProcessFlowConfigurationException("Invalid process flow XML: " + message, e);
        }
        // The context can unmarshal other root elements bound from the definition's classes, so
        // the result's type is checked.
        if (!(parsed instanceof ProcessFlowVersionDefinition)) {
            throw new ProcessFlowConfigurationException("Invalid process flow XML: the root element is not a process flow");
        }
        ProcessFlowVersionDefinition definition = (ProcessFlowVersionDefinition) parsed;
        // The name is the storage key, so a missing or blank name is rejected.
        if (definition.getName() == null || definition.getName().trim().isEmpty()) {
            throw new ProcessFlowConfigurationException("Invalid process flow XML: the process flow has no name");
        }
        return definition;
    }

    public synchronized void deleteDefinition(String processFlowName) throws ProcessFlowConfigurationException {
        // remove returns null for an unknown name, which reports the error before the graph or
        // exposure is touched.
        if (processFlows.remove(processFlowName) == null) {
            throw new ProcessFlowConfigurationException("Process flow [" + processFlowName + "] does not exist");
        }
        if (flowGraphWriter != null) {
            flowGraphWriter.flowDeleted(processFlowName, EntityType.ProcessFlow);
        }
        // Runs after removal; if unexposing fails, the exception propagates but the flow stays
        // removed.
        unexpose(processFlowName);
    }

    /** Checks that each activity is one the runtime has registered, with a unique id, and that transitions join activities of the flow. */
    public synchronized ValidationResults validateDefinition(ProcessFlowVersionDefinition definition) throws ProcessFlowConfigurationException {
        // A null definition is an exception, not a validation error.
        if (definition == null) {
            throw new ProcessFlowConfigurationException("No process flow to validate");
        }
        ValidationResults results = new ValidationResults();
        Set<String> ids = new HashSet<String>();
        for (ProcessFlowActivityDefinition activity : definition.getActivities()) {
            String label = activity.getLabel() != null ? activity.getLabel() : activity.getActivityId();
            // A null id or one already in the set gives an error; two activities with id "a1" give
            // one error, for the second.
            if (activity.getActivityId() == null || !ids.add(activity.getActivityId())) {
                results.addError("Activity [" + label + "]: the activity id is missing or used twice");
            }
            // An activity counts as available only when both its name and type match a registered
            // one, e.g. name "X" of type "T" looks up key "T.X".
            if (!activities.containsKey(key(activity.getActivityName(), activity.getType()))) {
                results.addError("Activity [" + label + "]: activity " + activity.getActivityName() + " of type "
                        + activity.getType() + " is not available");
            }
        }
        for (ProcessFlowTransitionDefinition transition : definition.getTransitions()) {
            // Endpoints are matched with the activity list's contains, so each one must equal an
            // activity of this same definition.
            if (!definition.getActivities().contains(transition.getFromActivity())
                    || !definition.getActivities().contains(transition.getToActivity())) {
                results.addError("Transition [" + transition.getId() + "]: it does not join two activities of the process flow");
            }
        }
        return results;
    }

    public boolean isProcessFlowExposed(String processFlowName) {
        // Not synchronized; it only asks the version manager, which holds exposure state.
        return versionConfigurationManager.isEntityExposed(processFlowName, EntityType.ProcessFlow);
    }

    public synchronized void expose(String versionId) throws ProcessFlowConfigurationException {
        try {
            Version version = versionConfigurationManager.getVersion(versionId);
            // An unknown id whose lookup returns null also fails this check and is reported as not
            // a process flow.
            if (!(version instanceof ProcessFlowVersionDefinition)) {
                throw new ProcessFlowConfigurationException("Version [" + versionId + "] is not a process flow");
            }
            versionConfigurationManager.expose(versionId);
        } catch (VersionConfigurationException e) {
            // Version errors are rethrown as process flow errors with the same message.
            throw new ProcessFlowConfigurationException(e.getMessage(), e);
        }
    }

    public synchronized void unexpose(String processFlowName) throws ProcessFlowConfigurationException {
        try {
            versionConfigurationManager.unexpose(processFlowName, EntityType.ProcessFlow);
        } catch (VersionConfigurationException e) {
            throw new ProcessFlowConfigurationException(e.getMessage(), e);
        }
    }

    public synchronized void activityRegistered(ActivityMetadata metadata, boolean update) {
        // The same name and type registered again replaces the earlier metadata.
        activities.put(key(metadata.getName(), metadata.getType()), metadata);
    }

    public synchronized void activityUnregistered(ActivityMetadata metadata, boolean deleted) {
        activities.remove(key(metadata.getName(), metadata.getType()));
    }

    private static String key(String name, String type) {
        // The type, then "." and the name; a null name gives just the type, e.g. type "T" and no
        // name gives "T".
        return type + (name != null ? "." + name : "");
    }
}
